/*
 * Builds request URLs for an Xtream Codes-style panel's player_api.php and stream paths, and turns
 * its JSON replies into the small models declared here. Every public parser goes through the
 * private readers at the bottom: obj and array turn parse errors into null or an empty list, and
 * str, long, int and double turn missing, null or oddly typed fields into an empty string or zero.
 * api, movieUrl and episodeUrl append paths to the host exactly as given, so a host passed through
 * normaliseHost first has a scheme and no trailing slash. cleanTitle and episodeTitle work on
 * names already parsed, and the object keeps no state between calls.
 */
package com.jalnonia.local

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream Codes-compatible panel — the request builder and tolerant parser.
 *
 * Values are read loosely: numbers may arrive as strings, and anything unexpected
 * becomes a safe default instead of an exception, so one malformed item never takes
 * the whole list down with it.
 */
object Xtream {

    // ---------- models ----------

    data class Account(
        val active: Boolean,
        val status: String,
        val expiresAt: Long,
        val maxConnections: Int,
    )

    data class Category(val id: String, val name: String)

    /**
     * When built by vods, ext is never empty because mp4 is substituted, and added and rating are
     * zero when absent or unreadable.
     */
    data class Vod(
        val streamId: Int,
        val name: String,
        val icon: String,
        val ext: String,
        val categoryId: String,
        val added: Long,
        val rating: Double,
    )

    /**
     * year is 0 when no 19xx or 20xx year appears in either release date field.
     */
    data class Series(
        val seriesId: Int,
        val name: String,
        val cover: String,
        val plot: String,
        val genre: String,
        val year: Int,
        val backdrop: String,       // first backdrop image
        val categoryId: String,
        val lastModified: Long,
        val rating: Double,
    )

    /**
     * When built by takeEpisodes, season and episode fall back to the season key and the 1-based
     * position when the item gives nothing above zero, and durationSec is 0 without an info block.
     */
    data class Episode(
        val id: Int,
        val season: Int,
        val episode: Int,
        val title: String,
        val ext: String,
        val durationSec: Int,
        val plot: String,
        val image: String,
    )

    /** A movie's detail, read from its `info` block. */
    data class VodInfo(
        val tmdbId: Int,
        val name: String,
        val originalName: String,
        val plot: String,
        val cover: String,
        val backdrop: String,       // first backdrop image
        val durationSec: Int,
        val year: Int,
        val genre: String,
    )

    // ---------- requests ----------

    fun normaliseHost(host: String): String {
        var h = host.trim().trimEnd('/')
        if (h.endsWith("/player_api.php")) h = h.removeSuffix("/player_api.php")
        if (!h.startsWith("http://") && !h.startsWith("https://")) h = "http://$h"
        return h
    }

    /** player_api.php URL; [action] is left out when null. */
    fun api(host: String, user: String, pass: String, action: String? = null, vararg params: Pair<String, String>): String {
        // Only the username, password and parameter values are form-encoded, so a space becomes +
        // and & becomes %26. The action and parameter keys are appended as given.
        val sb = StringBuilder(host).append("/player_api.php?username=").append(enc(user))
            .append("&password=").append(enc(pass))
        if (action != null) sb.append("&action=").append(action)
        for ((k, v) in params) sb.append('&').append(k).append('=').append(enc(v))
        return sb.toString()
    }

    /**
     * An empty extension falls back to mp4, so stream 42 with ext "" gives
     * host/movie/user/pass/42.mp4.
     */
    fun movieUrl(host: String, user: String, pass: String, streamId: Int, ext: String): String =
        "$host/movie/${enc(user)}/${enc(pass)}/$streamId.${ext.ifEmpty { "mp4" }}"

    fun episodeUrl(host: String, user: String, pass: String, episodeId: Int, ext: String): String =
        "$host/series/${enc(user)}/${enc(pass)}/$episodeId.${ext.ifEmpty { "mp4" }}"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---------- parsing ----------

    fun account(json: String): Account? {
        // A reply that isn't a JSON object, or that has no user_info, gives null instead of an
        // exception.
        val o = obj(json) ?: return null
        val u = o.optJSONObject("user_info") ?: return null
        // Anything but auth == 1 is rejected.
        if (int(u, "auth") != 1) return null
        // The status match ignores case, so "active" also counts. expiresAt and maxConnections are
        // 0 when missing or sent as null.
        val status = str(u, "status")
        return Account(
            active = status.equals("Active", ignoreCase = true),
            status = status,
            expiresAt = long(u, "exp_date"),
            maxConnections = int(u, "max_connections"),
        )
    }

    /**
     * Items without a category_id are dropped. A missing name falls back to the id, so id "7" with
     * no name gives Category("7", "7").
     */
    fun categories(json: String): List<Category> = array(json).mapNotNull { o ->
        val id = str(o, "category_id").ifEmpty { return@mapNotNull null }
        Category(id, str(o, "category_name").ifEmpty { id })
    }

    fun vods(json: String): List<Vod> = array(json).mapNotNull { o ->
        val id = int(o, "stream_id")
        // An id sent as the string "12" still counts. An id that is zero, negative, missing or not
        // a number drops the item.
        if (id <= 0) return@mapNotNull null
        Vod(
            streamId = id,
            name = str(o, "name"),
            icon = str(o, "stream_icon"),
            ext = str(o, "container_extension").ifEmpty { "mp4" },
            categoryId = str(o, "category_id"),
            added = long(o, "added"),
            rating = double(o, "rating"),
        )
    }

    fun series(json: String): List<Series> = array(json).mapNotNull { o ->
        val id = int(o, "series_id")
        if (id <= 0) return@mapNotNull null
        // releaseDate is tried before release_date, and backdrop_path may be either an array or a
        // string.
        Series(
            seriesId = id,
            name = str(o, "name"),
            cover = str(o, "cover"),
            plot = str(o, "plot"),
            genre = str(o, "genre"),
            year = yearOf(str(o, "releaseDate").ifEmpty { str(o, "release_date") }),
            backdrop = firstImage(o.opt("backdrop_path")),
            categoryId = str(o, "category_id"),
            lastModified = long(o, "last_modified"),
            rating = double(o, "rating"),
        )
    }

    fun vodInfo(json: String): VodInfo? {
        val o = obj(json) ?: return null
        val info = o.optJSONObject("info") ?: return null
        // movie_data is optional and only supplies the name when info has none.
        val data = o.optJSONObject("movie_data")
        val tmdb = int(info, "tmdb_id")
        // Duration uses duration_secs when it is above zero, and otherwise parses duration as
        // colon-separated parts, so "01:30:05" gives 5405.
        return VodInfo(
            tmdbId = tmdb,
            name = str(info, "name").ifEmpty { data?.let { str(it, "name") } ?: "" },
            originalName = str(info, "o_name"),
            plot = str(info, "plot").ifEmpty { str(info, "description") },
            cover = str(info, "cover_big").ifEmpty { str(info, "movie_image") },
            backdrop = firstImage(info.opt("backdrop_path")),
            durationSec = int(info, "duration_secs").takeIf { it > 0 } ?: hms(str(info, "duration")),
            year = yearOf(str(info, "releasedate").ifEmpty { str(info, "release_date") }),
            genre = str(info, "genre"),
        )
    }

    /**
     * `episodes` may be an object keyed by season or a plain array; both are read, and
     * the result is sorted by season, episode and id.
     */
    fun episodes(json: String): List<Episode> {
        val o = obj(json) ?: return emptyList()
        val out = ArrayList<Episode>()
        val eps = o.opt("episodes")
        // In the object form, the key is the fallback season number, and a key that isn't numeric
        // becomes 0. In the array form, the position plus one is used instead, so the first inner
        // array is season 1.
        when (eps) {
            is JSONObject -> eps.keys().forEach { key ->
                eps.optJSONArray(key)?.let { takeEpisodes(out, it, key.toIntOrNull() ?: 0) }
            }
            is JSONArray -> for (i in 0 until eps.length()) {
                eps.optJSONArray(i)?.let { takeEpisodes(out, it, i + 1) }
            }
        }
        // Sorting gives a fixed order whatever order the keys or arrays arrived in, and episodes
        // that tie on season and episode are ordered by id.
        return out.sortedWith(compareBy({ it.season }, { it.episode }, { it.id }))
    }

    private fun takeEpisodes(out: ArrayList<Episode>, list: JSONArray, seasonKey: Int) {
        for (i in 0 until list.length()) {
            // Entries that aren't objects, and ids not above zero, are skipped, but i still counts
            // them. A fallback episode number therefore follows the raw position in the array.
            val e = list.optJSONObject(i) ?: continue
            val id = int(e, "id")
            if (id <= 0) continue
            val info = e.optJSONObject("info")
            out.add(
                Episode(
                    id = id,
                    season = int(e, "season").takeIf { it > 0 } ?: seasonKey,
                    episode = int(e, "episode_num").takeIf { it > 0 } ?: (i + 1),
                    title = str(e, "title"),
                    ext = str(e, "container_extension").ifEmpty { "mp4" },
                    durationSec = info?.let {
                        int(it, "duration_secs").takeIf { d -> d > 0 } ?: hms(str(it, "duration"))
                    } ?: 0,
                    plot = info?.let { str(it, "plot") } ?: "",
                    image = info?.let { str(it, "movie_image") } ?: "",
                )
            )
        }
    }

    // ---------- title cleanup ----------

    /**
     * The provider's name cleaned up, with a year split off when one is found.
     * Falls back to the trimmed raw name when nothing is left.
     */
    fun cleanTitle(name: String): Pair<String, Int> {
        var t = name.trim()
        // Strips one leading tag such as "|EN| " or "FR - ". The second form needs whitespace
        // after the separator, so "FR-Movie" is left alone.
        t = t.replace(Regex("""^(\|[A-Z]{2,3}\|\s*|[A-Z]{2,3}\s*[-:|]\s+)"""), "")
        // Every square-bracketed segment becomes a space before the year search. Only a
        // parenthesised year is therefore still there to be found below.
        t = t.replace(Regex("""\[[^\]]*]"""), " ").trim()
        var year = 0
        val m = Regex("""[(\[]((?:19|20)\d\d)[)\]]""").find(t)
        if (m != null) {
            year = m.groupValues[1].toInt()
            // Everything from the year onward is cut, so "Heat (1995) HD" gives ("Heat", 1995).
            t = t.substring(0, m.range.first).trim()
        }
        t = t.replace(Regex("""\s+"""), " ")
        // A name that was only "[HD]" cleans to nothing, so "[HD]" itself is returned with year 0.
        return (if (t.isEmpty()) name.trim() else t) to year
    }

    /**
     * A series episode's title, cleaned up and without a leading repetition of the
     * series name.
     */
    fun episodeTitle(raw: String, seriesName: String): String {
        var t = raw.trim()
        // Removes S01E02-style markers anywhere in the text, ignoring case, but leaves the spaces
        // around them.
        t = t.replace(Regex("""\bS\d{1,2}\s*E\d{1,3}\b""", RegexOption.IGNORE_CASE), "")
        // Drop a leading repetition of the series name.
        val base = cleanTitle(seriesName).first
        // The series name is cleaned the same way first, so "|EN| Lost (2004)" is compared as
        // "Lost". For "Lost - S01E01 - Pilot", the marker removal leaves "Lost -  - Pilot", and
        // trimming the separators after the name leaves "Pilot".
        if (base.isNotEmpty() && t.startsWith(base, ignoreCase = true)) {
            t = t.substring(base.length).trimStart(' ', '-', ':', '|', '.').trim()
        }
        return t
    }

    // ---------- tolerant readers ----------

    private fun obj(json: String): JSONObject? = try { JSONObject(json) } catch (e: Exception) { null }

    private fun array(json: String): List<JSONObject> {
        // A reply that isn't a JSON array becomes an empty list, and elements that aren't objects
        // are dropped.
        val a = try { JSONArray(json) } catch (e: Exception) { return emptyList() }
        val out = ArrayList<JSONObject>(a.length())
        for (i in 0 until a.length()) a.optJSONObject(i)?.let(out::add)
        return out
    }

    private fun str(o: JSONObject, key: String): String {
        // A missing key and an explicit JSON null both give "". Numbers and booleans are turned
        // into text, so 5 reads as "5".
        if (!o.has(key) || o.isNull(key)) return ""
        val v = o.opt(key)
        return when (v) {
            is String -> v.trim()
            is Number, is Boolean -> v.toString()
            else -> ""
        }
    }

    private fun long(o: JSONObject, key: String): Long {
        if (!o.has(key) || o.isNull(key)) return 0L
        val v = o.opt(key)
        // Numeric strings are parsed as Double and then truncated toward zero, so "3.7" reads as
        // 3. Any other text reads as 0.
        return when (v) {
            is Number -> v.toLong()
            is String -> v.trim().toDoubleOrNull()?.toLong() ?: 0L
            else -> 0L
        }
    }

    /**
     * Goes through long, so the same string and fraction handling applies before the value is
     * narrowed to Int.
     */
    private fun int(o: JSONObject, key: String): Int = long(o, key).toInt()

    private fun double(o: JSONObject, key: String): Double {
        if (!o.has(key) || o.isNull(key)) return 0.0
        val v = o.opt(key)
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.trim().toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /** backdrop_path may be an array (first non-blank entry wins) or a plain string. */
    private fun firstImage(v: Any?): String = when (v) {
        is JSONArray -> (0 until v.length()).map { v.optString(it, "") }.firstOrNull { it.isNotBlank() }?.trim() ?: ""
        is String -> v.trim()
        else -> ""
    }

    /**
     * Takes the first 19xx or 20xx run found anywhere in the text, so "2011-09-20" gives 2011. No
     * match gives 0.
     */
    private fun yearOf(date: String): Int =
        Regex("""((?:19|20)\d\d)""").find(date)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** A duration given in hour/minute/second parts, folded into seconds; 0 if a part isn't a number. */
    private fun hms(s: String): Int {
        // The return inside map leaves hms itself, so one non-numeric part makes the whole result
        // 0. Blank input does the same, because it splits into a single empty part.
        val parts = s.split(':').map { it.trim().toIntOrNull() ?: return 0 }
        var acc = 0
        // Each step multiplies the running total by 60 before adding the next part, so "1:02:03"
        // gives 3723 and "45:10" gives 2710.
        for (p in parts) acc = acc * 60 + p
        return acc
    }
}
