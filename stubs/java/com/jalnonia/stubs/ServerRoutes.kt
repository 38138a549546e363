// Stand-in for the user's Oros media server (not the real one): answers the client's /api calls from
// the hand-made folder stubs/server-data/server/. Sign-in issues a token; everything else needs it as
// "Authorization: Bearer". Posted progress, answers, settings and reports are kept in memory.
package com.jalnonia.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap

object ServerRoutes {
    /** What one server instance was told: tokens, progress, answers, settings, recorded posts. */
    class Store(val dir: File) {
        val tokens = HashMap<String, String>()                  // token -> user
        val watch = LinkedHashMap<String, JSONObject>()         // hash -> {positionMs,durationMs,updatedAt}
        val books = HashMap<String, JSONObject>()               // book id -> {chapter,charOffset,updatedAt}
        val jlptProgress = JSONObject()                         // exam -> qkey -> {a,t}
        val jlptAttempts = JSONObject()                         // exam -> block -> {s,e,t}
        var settings = JSONObject().put("settings", JSONObject())
        /** Posted bodies by kind: "flags", "events", "ai-reports", "crash-reports". */
        val records = HashMap<String, MutableList<JSONObject>>()
        fun record(kind: String, o: JSONObject) = synchronized(records) { records.getOrPut(kind) { ArrayList() }.add(o) }
    }

    private val stores = WeakHashMap<StubServer, Store>()
    fun store(s: StubServer): Store = synchronized(stores) { stores.getValue(s) }

    fun install(s: StubServer) {
        val st = Store(File(s.dataDir, "server"))
        synchronized(stores) { stores[s] = st }
        JSONArray(text(st, "progress.json") ?: "[]").let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { st.watch[it.getString("hash")] = it }
        }
        JSONObject(text(st, "book-progress.json") ?: "{}").let { o -> for (k in o.keys()) st.books[k] = o.getJSONObject(k) }
        JSONObject(text(st, "jlpt/progress.json") ?: "{}").let { o -> for (k in o.keys()) st.jlptProgress.put(k, o.get(k)) }
        s.route("/api/") { ex, hit -> synchronized(st) { handle(st, ex, hit) } }
        ReportRoutes.install(s)
    }

    private fun text(st: Store, name: String): String? = File(st.dir, name).takeIf { it.isFile }?.readText()
    private fun bytes(st: Store, name: String): ByteArray? = File(st.dir, name).takeIf { it.isFile }?.readBytes()
    private fun json(ex: HttpExchange, code: Int, body: Any) =
        StubServer.send(ex, code, body.toString(), "application/json; charset=utf-8")
    private fun file(ex: HttpExchange, b: ByteArray?, type: String) =
        if (b == null) json(ex, 404, JSONObject().put("error", "not found")) else StubServer.send(ex, 200, b, type)

    /** All episodes of an item, from its season files, as JSON with stored progress filled in. */
    private fun seasonFiles(st: Store, id: String) =
        File(st.dir, "seasons").listFiles { f -> f.name.startsWith("$id-") }?.sortedBy { it.name } ?: emptyList()

    private fun withProgress(st: Store, season: JSONObject): JSONObject {
        val eps = season.getJSONArray("episodes")
        for (i in 0 until eps.length()) {
            val e = eps.getJSONObject(i)
            st.watch[e.getString("hash")]?.let {
                e.put("watchProgressMs", it.optLong("positionMs")).put("watchDurationMs", it.optLong("durationMs"))
                    .put("watchUpdatedAt", it.optLong("updatedAt"))
            }
        }
        return season
    }

    /** (item id, episode JSON) of a hash. */
    private fun episodeOf(st: Store, hash: String): Pair<String, JSONObject>? {
        for (f in File(st.dir, "seasons").listFiles() ?: emptyArray()) {
            val eps = JSONObject(f.readText()).getJSONArray("episodes")
            for (i in 0 until eps.length()) eps.getJSONObject(i).let {
                if (it.getString("hash") == hash) return f.name.substringBeforeLast('-') to it
            }
        }
        return null
    }

    private fun handle(st: Store, ex: HttpExchange, hit: StubServer.Hit) {
        val p = hit.path.removePrefix("/api/").trimEnd('/').split('/')
        val m = hit.method
        val body = hit.body.toString(Charsets.UTF_8)
        if (p[0] == "login" && m == "POST") {
            val o = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            val user = o.optString("username")
            val users = JSONObject(text(st, "users.json") ?: "{}")
            if (user.isEmpty() || users.optString(user, "\u0000") != o.optString("password"))
                return json(ex, 401, JSONObject().put("error", "Wrong user name or password"))
            val token = "tok-" + UUID.randomUUID()
            st.tokens[token] = user
            return json(ex, 200, JSONObject().put("token", token))
        }
        if (hit.auth?.removePrefix("Bearer ") !in st.tokens)
            return json(ex, 401, JSONObject().put("error", "sign in first"))
        when {
            p == listOf("library") -> json(ex, 200, text(st, "library.json") ?: "[]")
            p == listOf("library", "covers") -> {
                val out = JSONObject()
                File(st.dir, "covers").listFiles()?.forEach {
                    out.put(it.nameWithoutExtension, Base64.getEncoder().encodeToString(it.readBytes()))
                }
                json(ex, 200, out)
            }
            p[0] == "library" && p.getOrNull(2) == "header" -> {
                val id = p[1]
                val h = JSONObject(text(st, "headers/$id.json") ?: return json(ex, 404, "{}"))
                fun b64(n: String) = bytes(st, n)?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL
                json(ex, 200, h.put("banner", b64("banners/$id.jpg")).put("cover", b64("covers/$id.jpg")))
            }
            p[0] == "library" && p.getOrNull(2) == "seasons" ->
                json(ex, 200, withProgress(st, JSONObject(text(st, "seasons/${p[1]}-${p[3]}.json") ?: return json(ex, 404, "{}"))))
            p[0] == "progress" && m == "POST" -> {
                val o = JSONObject(body)
                st.watch[o.getString("hash")] = o.put("updatedAt", System.currentTimeMillis() / 1000)
                StubServer.send(ex, 204, ByteArray(0))
            }
            p[0] == "progress" -> {
                val out = JSONArray()
                for (f in seasonFiles(st, p[1])) {
                    val eps = JSONObject(f.readText()).getJSONArray("episodes")
                    for (i in 0 until eps.length()) {
                        val e = eps.getJSONObject(i)
                        val w = st.watch[e.getString("hash")] ?: continue
                        out.put(JSONObject().put("season", e.optInt("season")).put("episode", e.optInt("episode"))
                            .put("hash", e.getString("hash")).put("positionMs", w.optLong("positionMs"))
                            .put("durationMs", w.optLong("durationMs")).put("updatedAt", w.optLong("updatedAt")))
                    }
                }
                json(ex, 200, JSONObject().put("episodes", out))
            }
            p == listOf("continue") -> {
                val out = JSONArray()
                st.watch.values.sortedByDescending { it.optLong("updatedAt") }.forEach { w ->
                    val (item, e) = episodeOf(st, w.getString("hash")) ?: return@forEach
                    out.put(JSONObject().put("itemId", item).put("hash", w.getString("hash"))
                        .put("season", e.optInt("season")).put("episode", e.optInt("episode"))
                        .put("positionMs", w.optLong("positionMs")).put("durationMs", w.optLong("durationMs"))
                        .put("updatedAt", w.optLong("updatedAt")).put("resumed", w.optLong("positionMs") > 0))
                }
                json(ex, 200, out)
            }
            p[0] == "stream" -> if (episodeOf(st, p[1]) == null) json(ex, 404, "{}") else range(ex, File(st.dir, "media/${p[1]}.mkv").takeIf { it.isFile } ?: File(st.dir, "media/sample.mp4"))
            p[0] == "subtitles" -> file(ex, bytes(st, "subtitles/${p[1]}-${p[2].removeSuffix(".srt")}.srt"), "application/x-subrip; charset=utf-8")
            p[0] == "peaks" -> file(ex, bytes(st, "peaks/${p[1]}.bin"), "application/octet-stream")
            p == listOf("books") -> json(ex, 200, text(st, "books.json") ?: "[]")
            p[0] == "books" && p.getOrNull(2) == "file" -> {
                val b = JSONArray(text(st, "books.json")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    .firstOrNull { it.getString("id") == p[1] }
                file(ex, b?.let { bytes(st, "books/${p[1]}." + if (it.optString("format") == "TEXT") "txt" else "epub") }, "application/octet-stream")
            }
            p[0] == "books" && p.getOrNull(2) == "cover" -> file(ex, bytes(st, "books/${p[1]}.jpg"), "image/jpeg")
            p[0] == "books" && p.getOrNull(2) == "progress" && m == "PUT" -> {
                st.books[p[1]] = JSONObject(body); json(ex, 200, body)
            }
            p[0] == "books" && p.getOrNull(2) == "progress" -> st.books[p[1]]?.let { json(ex, 200, it) } ?: json(ex, 404, "{}")
            p == listOf("news") -> json(ex, 200, text(st, "news/index.json") ?: "{}")
            p[0] == "news" && p[1] == "image" -> file(ex, bytes(st, "news/images/${p[2]}-${p[3]}.jpg"), "image/jpeg")
            p[0] == "news" && p[1] == "audio" -> range(ex, File(st.dir, "news/audio/${p[2]}/${p[3]}"), "audio/mp4")
            p[0] == "news" && p.size == 3 -> file(ex, bytes(st, "news/${p[1]}/${p[2]}.json"), "application/json; charset=utf-8")
            p == listOf("jlpt", "exams") -> json(ex, 200, text(st, "jlpt/exams.json") ?: "[]")
            p[0] == "jlpt" && p[1] == "exams" && p.getOrNull(3) == "images" -> file(ex, bytes(st, "jlpt/images/${p[2]}/${p[4]}"), "image/png")
            p[0] == "jlpt" && p[1] == "exams" -> file(ex, bytes(st, "jlpt/${p[2]}.json"), "application/json; charset=utf-8")
            p[0] == "jlpt" && (p[1] == "progress" || p[1] == "attempts") -> {
                val into = if (p[1] == "progress") st.jlptProgress else st.jlptAttempts
                if (m == "POST") {
                    val rows = JSONObject(body).optJSONArray("rows") ?: JSONArray()
                    for (i in 0 until rows.length()) {
                        val r = rows.getJSONObject(i)
                        val exam = into.optJSONObject(r.getString("exam")) ?: JSONObject().also { into.put(r.getString("exam"), it) }
                        val key = r.optString(if (p[1] == "progress") "qkey" else "block")
                        // Newest t wins, as on the device.
                        if (r.optLong("t") >= (exam.optJSONObject(key)?.optLong("t") ?: -1L)) {
                            val v = JSONObject(r.toString()); v.remove("exam"); v.remove("qkey"); v.remove("block")
                            exam.put(key, v)
                        }
                    }
                }
                json(ex, 200, into)
            }
            p == listOf("ai", "status") -> json(ex, 200, text(st, "ai.json") ?: "{}")
            p == listOf("ai", "explain") -> {
                val o = JSONObject(body)
                val word = o.optString("word"); val sentence = o.optString("sentence")
                if (sentence.isBlank()) return json(ex, 422, JSONObject().put("error", "Nothing to explain: no sentence was sent"))
                val lead = if (word.isNotEmpty()) "「$word」 in 「$sentence」" else "「$sentence」"
                json(ex, 200, JSONObject().put("answer", "$lead, explained in ${o.optString("language").ifEmpty { "English" }}."))
            }
            p == listOf("engine", "flags") -> { st.record("flags", JSONObject(body)); json(ex, 200, "{}") }
            p == listOf("debug", "events") -> { st.record("events", JSONObject(body)); json(ex, 200, "{}") }
            p == listOf("settings") -> {
                if (m == "PUT") st.settings = JSONObject(body)
                json(ex, 200, st.settings)
            }
            else -> json(ex, 404, JSONObject().put("error", "no such endpoint"))
        }
    }

    /** Serves a file, honouring a single "Range: bytes=a-" or "bytes=a-b" request. */
    private fun range(ex: HttpExchange, f: File, type: String = "video/mp4") {
        if (!f.isFile) return json(ex, 404, "{}")
        val all = f.readBytes()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val r = Regex("""bytes=(\d+)-(\d*)""").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (r == null) return StubServer.send(ex, 200, all, type)
        val (a, b) = r.destructured
        val start = a.toInt()
        val end = if (b.isEmpty()) all.size - 1 else minOf(b.toInt(), all.size - 1)
        if (start >= all.size || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */${all.size}")
            return StubServer.send(ex, 416, ByteArray(0))
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${all.size}")
        StubServer.send(ex, 206, all.copyOfRange(start, end + 1), type)
    }
}
