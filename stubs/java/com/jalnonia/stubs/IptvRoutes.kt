// Stand-in for an Xtream-style IPTV portal and TMDB's image host (not the real services): answers the
// player_api.php calls the app makes for the one account in stubs/server-data/iptv/account.json, from
// the hand-made catalogue beside it, and serves its stream files and cover images.
package com.jalnonia.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

object IptvRoutes {
    fun install(s: StubServer) {
        val dir = File(s.dataDir, "iptv")
        s.route("/player_api.php") { ex, hit -> api(s, dir, ex, query(hit.query)) }
        s.route("/movie/") { ex, hit -> stream(dir, ex, hit.path, "film.mp4") }
        s.route("/series/") { ex, hit -> stream(dir, ex, hit.path, "episode.mkv") }
        s.route("/covers/") { ex, hit -> image(File(dir, "covers"), ex, hit.path) }
        // TMDB's image base (IptvCovers.TMDB_IMG) points here: /tmdb/t/p/w500/<name>.
        s.route("/tmdb/") { ex, hit -> image(File(dir, "tmdb"), ex, hit.path) }
    }

    private fun query(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun account(dir: File) = JSONObject(File(dir, "account.json").readText())

    private fun signedIn(dir: File, user: String?, pass: String?): Boolean {
        val a = account(dir)
        return user == a.getString("username") && pass == a.getString("password")
    }

    /** A catalogue file with {base} replaced by this server's address. */
    private fun data(s: StubServer, dir: File, name: String): String? =
        File(dir, name).takeIf { it.isFile }?.readText()?.replace("{base}", s.url)

    private fun json(ex: HttpExchange, body: String) = StubServer.send(ex, 200, body, "application/json; charset=utf-8")

    private fun byCategory(list: String, category: String?): String {
        if (category == null) return list
        val a = JSONArray(list)
        val out = JSONArray()
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.optString("category_id") == category) out.put(it) }
        return out.toString()
    }

    private fun api(s: StubServer, dir: File, ex: HttpExchange, q: Map<String, String>) {
        // A wrong user or password gets what such portals send: a user_info with auth 0.
        if (!signedIn(dir, q["username"], q["password"])) {
            json(ex, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString()); return
        }
        when (q["action"]) {
            // With no action only user_info comes back, whereas Xtream portals also send
            // server_info.
            null -> json(ex, JSONObject().put("user_info", account(dir).getJSONObject("user_info")).toString())
            "get_vod_categories" -> json(ex, data(s, dir, "vod_categories.json") ?: "[]")
            "get_series_categories" -> json(ex, data(s, dir, "series_categories.json") ?: "[]")
            "get_vod_streams" -> json(ex, byCategory(data(s, dir, "vod_streams.json") ?: "[]", q["category_id"]))
            "get_series" -> json(ex, byCategory(data(s, dir, "series.json") ?: "[]", q["category_id"]))
            "get_series_info" -> json(ex, data(s, dir, "series_info/${q["series_id"]}.json") ?: "{}")
            "get_vod_info" -> json(ex, data(s, dir, "vod_info/${q["vod_id"]}.json") ?: "{\"info\":[]}")
            else -> json(ex, "[]")
        }
    }

    /** /movie/USER/PASS/ID.ext and /series/USER/PASS/ID.ext; a Range request gets its part. */
    private fun stream(dir: File, ex: HttpExchange, path: String, file: String) {
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (parts.size != 4 || !signedIn(dir, parts[1], parts[2])) { StubServer.send(ex, 401, "unauthorized"); return }
        // Every ID gets the same file, so all movies share one file and all episodes another.
        val bytes = File(dir, "media/$file").readBytes()
        val type = if (file.endsWith(".mp4")) "video/mp4" else "video/x-matroska"
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")
        if (range == null) { StubServer.send(ex, 200, bytes, type); return }
        // A suffix range such as bytes=-500 is read here as bytes=0-500, the first 501 bytes, not
        // the last 500 that HTTP ranges mean.
        val start = range.substringBefore('-').toIntOrNull() ?: 0
        val end = range.substringAfter('-').toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start >= bytes.size) { StubServer.send(ex, 416, "range"); return }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        StubServer.send(ex, 206, bytes.copyOfRange(start, end + 1), type)
    }

    private fun image(dir: File, ex: HttpExchange, path: String) {
        // Only the file name is used, so TMDB's size segment such as w500 changes nothing here,
        // and every image is labelled image/png.
        val f = File(dir, path.substringAfterLast('/'))
        if (!f.isFile) StubServer.send(ex, 404, "not found") else StubServer.send(ex, 200, f.readBytes(), "image/png")
    }
}
