/*
 * Wraps the HTTP API of one Oros server session. Each call builds a Request through req, which
 * adds the Bearer header, runs it on the shared OkHttpClient and parses the JSON answer into the
 * data classes. getBytes maps 404 to null and other errors to exceptions; quiet turns any
 * exception into null, and the Boolean senders read that null as false. login is the only place a
 * token comes from, and the instance it returns keeps that token for the whole session.
 */
package com.jalnonia

import android.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Client of the user's own Oros media server. One instance per signed-in
 * session: a new login gives a new instance (Ai compares instances to notice
 * it). Every path is `<baseUrl>/api/...`, authorised with the session's
 * Bearer token.
 *
 * Members marked "no-throw" run on bare threads without a catch: they turn
 * any failure into null / false.
 */
class OrosApi(val baseUrl: String, val token: String?, private val cacheDir: File? = null) {

    // ------------------------------------------------------------ wire types

    /** A title on a shelf: a server movie/series/podcast, or a local one (Library). */
    data class LibraryItem(
        val seriesId: String,
        val type: String,
        val title: String,
        val titleJa: String,
        val overview: String,
        val episodes: Int,
        val seasons: Int,
        val runtimeMin: Int,
        val locales: Map<String, Locale> = emptyMap(),
        /** TMDB path ("/abc.jpg") or a full URL; "" when none. */
        val poster: String = "",
    ) {
        /**
         * Alternate names for the constructor fields, plus type tests that ignore case.
         */
        val id: String get() = seriesId
        val episodeCount: Int get() = episodes
        val seasonCount: Int get() = seasons
        val posterPath: String get() = poster
        val isMovie: Boolean get() = type.equals("MOVIE", true)
        val isPodcast: Boolean get() = type.equals("PODCAST", true)

        /** Title in the app's language: its locale entry, else the Japanese or English title. */
        fun title(): String = locales[Lang.current]?.title?.takeIf { it.isNotEmpty() }
            ?: if (Lang.current == "ja") titleJa.ifEmpty { title } else title

        /**
         * Falls back from the app language's overview to the item's own, then to the English
         * locale, then to empty.
         */
        fun synopsis(): String = locales[Lang.current]?.overview?.takeIf { it.isNotEmpty() }
            ?: overview.ifEmpty { locales["en"]?.overview ?: "" }
    }

    data class Locale(val title: String, val overview: String)

    data class SeasonData(val season: Int, val episodes: List<Episode>)

    data class SubTrack(val language: String, val label: String, val url: String)

    data class Episode(
        val hash: String,
        val season: Int,
        val episode: Int,
        val filename: String,
        val durationSec: Double,
        val watchProgressMs: Long,
        val watchDurationMs: Long,
        /** Seconds. */
        val watchUpdatedAt: Long,
        val introStartSec: Double,
        val introEndSec: Double,
        val titleEn: String,
        val titleJa: String,
        val overview: String,
        val airDate: String,
        val thumb: String?,
        val subtitles: List<SubTrack>,
    )

    /** Movie page header: raw metadata JSON plus banner and cover images. */
    class PageHeader(val metadataJson: String, val bannerW: Int, val bannerJpeg: ByteArray?, val coverJpeg: ByteArray?)

    /**
     * One row of fetchProgress; positions and durations are in milliseconds.
     */
    data class EpisodeProgress(val season: Int, val episode: Int, val hash: String,
                               val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    /** Watch progress of one item's episodes. */
    data class WatchState(val episodes: List<EpisodeProgress>)

    /** A Continue Watching card. */
    data class ContinueEntry(val itemId: String, val hash: String, val season: Int, val episode: Int,
                             val positionMs: Long, val durationMs: Long, val updatedAt: Long,
                             val resumed: Boolean) {
        /**
         * Example: 30000 of 120000 ms gives 0.25; a zero duration gives 0 rather than dividing.
         */
        fun fraction(): Float = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }

    data class ServerBook(val id: String, val title: String, val author: String, val format: String,
                          val chapterCount: Int, val vertical: Boolean, val sizeBytes: Long,
                          val hasCover: Boolean)

    /** updatedAt is in seconds, like the local rows it is compared with. */
    data class BookProgress(val chapter: Int, val charOffset: Int, val updatedAt: Long)

    /**
     * Audio loudness over time. Wire form: a 4-byte big-endian bin width in ms,
     * then one unsigned byte (0-255) of peak level per bin.
     */
    class Peaks(val binMs: Int, val bins: ByteArray) {
        /** Highest level (0..1) over [fromMs, toMs]. */
        fun maxIn(fromMs: Long, toMs: Long): Float {
            if (binMs <= 0 || bins.isEmpty()) return 0f
            // Both ends are clamped to the bins: with 100 ms bins, 250..520 ms reads bins 2 to 5,
            // and a range past the end reads the last bin.
            val a = (fromMs / binMs).toInt().coerceIn(0, bins.size - 1)
            val b = (toMs / binMs).toInt().coerceIn(a, bins.size - 1)
            var m = 0
            // Bins are unsigned, so a byte of 0xFF reads as 255.
            for (i in a..b) m = maxOf(m, bins[i].toInt() and 0xFF)
            return m / 255f
        }

        companion object {
            fun parse(wire: ByteArray): Peaks? {
                if (wire.size < 4) return null
                // Bytes 0..3 as an unsigned big-endian int: 0, 0, 0, 100 gives 100 ms.
                val ms = ((wire[0].toInt() and 0xFF) shl 24) or ((wire[1].toInt() and 0xFF) shl 16) or
                    ((wire[2].toInt() and 0xFF) shl 8) or (wire[3].toInt() and 0xFF)
                // A width of zero or below leaves the bins without meaning, so the result is null.
                return if (ms > 0) Peaks(ms, wire.copyOfRange(4, wire.size)) else null
            }
        }
    }

    /** A reading layer: dictionary table plus timed cues of analysed words. */
    class XRT(val version: Int, val dict: List<DictEntry>, val cues: List<XRTCue>)

    class XRTCue(val startMs: Long, val endMs: Long, val words: List<XRTWord>)

    data class XRTWord(
        val surface: String,
        /** Slot in [XRT.dict], -1 = none. */
        val dictIdx: Int,
        val inflection: String,
        val reading: String,
        val subReadings: List<String> = emptyList(),
        val furigana: List<FuriganaSpan> = emptyList(),
    )

    data class FuriganaSpan(val charIdx: Int, val charCount: Int, val reading: String)

    data class DictEntry(
        val headword: String,
        val reading: String,
        val meanings: List<String>,
        val jlpt: String,
        val freq: Int,
        val common: Boolean,
        /** A series dictionary override. */
        val series: Boolean,
        val freqJpdb: Int = 0,
        val freqAnime: Int = 0,
        val freqNovel: Int = 0,
        val freqCorpus: Int = 0,
        val pitch: List<Int> = emptyList(),
        val senses: List<Sense> = emptyList(),
        val leadSense: Int = 0,
        val examples: List<Example> = emptyList(),
        val term: String = headword,
    )

    data class Sense(val pos: List<String>, val marks: List<String>, val info: List<String>, val glosses: List<String>)

    data class Example(val sense: Int, val ja: String, val en: String)

    // ------------------------------------------------------------ plumbing

    private fun url(path: String) = "$baseUrl/api/$path"

    /**
     * Every API path goes through here, so the Bearer header is set in one place; without a token
     * the request carries no Authorization header.
     */
    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(url(path))
        if (!token.isNullOrEmpty()) b.header("Authorization", "Bearer $token")
        return b
    }

    /** Body bytes of a GET; null on 404; throws on other failures. */
    private fun getBytes(path: String): ByteArray? =
        client.newCall(req(path).build()).execute().use { r ->
            if (r.code == 404) return null
            // Any non-2xx status other than 404 throws, with the path in the message.
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} for $path")
            // A success with no body gives an empty array, not null.
            r.body?.bytes() ?: ByteArray(0)
        }

    /**
     * Decodes as UTF-8 whatever charset the response declares.
     */
    private fun getText(path: String): String? = getBytes(path)?.toString(Charsets.UTF_8)

    /** Sends JSON; true on a 2xx answer. Throws on network failure. */
    private fun send(method: String, path: String, json: String): Boolean =
        sendFor(method, path, json).use { it.isSuccessful }

    /**
     * The caller owns the response and must close it, as send and aiExplain do with use.
     */
    private fun sendFor(method: String, path: String, json: String) =
        client.newCall(req(path).method(method, json.toRequestBody(JSON)).build()).execute()

    /**
     * Inline, so a return null inside the block returns from the calling function, which is how
     * the ?: return null lines work; any Exception becomes null.
     */
    private inline fun <T> quiet(block: () -> T): T? = try { block() } catch (e: Exception) { null }

    // ------------------------------------------------------------ library

    fun fetchLibrary(refresh: Boolean = false): List<LibraryItem> {
        // refresh=1 is passed on to the server; a 404 reads as an empty library, while other
        // failures throw.
        val arr = JSONArray(getText("library" + if (refresh) "?refresh=1" else "") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val locs = HashMap<String, Locale>()
            o.optJSONObject("locales")?.let { l ->
                for (k in l.keys()) l.optJSONObject(k)?.let {
                    // The overview falls back to a synopsis field.
                    locs[k] = Locale(it.optString("title"), it.optString("overview", it.optString("synopsis")))
                }
            }
            LibraryItem(o.getString("id"), o.optString("type"), o.optString("title"),
                o.optString("titleJa"), o.optString("overview"), o.optInt("episodes"),
                o.optInt("seasons"), o.optInt("runtimeMin"), locs, o.optString("poster"))
        }
    }

    /** id → cover JPEG of every library item. */
    fun fetchLibraryCovers(): Map<String, ByteArray> {
        val o = JSONObject(getText("library/covers") ?: "{}")
        // Each value is a Base64 JPEG decoded here; a bad string throws out of the whole call.
        return o.keys().asSequence().associateWith { Base64.decode(o.getString(it), Base64.DEFAULT) }
    }

    /**
     * Null on 404 or on any error; the metadata object is kept as raw JSON text.
     */
    fun fetchPageHeader(itemId: String, season: Int): PageHeader? = quiet {
        val o = JSONObject(getText("library/$itemId/header?season=$season") ?: return null)
        // Absent, empty or JSON-null images give null instead of an empty array.
        fun img(k: String) = o.optString(k, "").takeIf { it.isNotEmpty() && !o.isNull(k) }
            ?.let { Base64.decode(it, Base64.DEFAULT) }
        PageHeader((o.optJSONObject("metadata") ?: JSONObject()).toString(), o.optInt("bannerW"),
            img("banner"), img("cover"))
    }

    fun fetchSeason(itemId: String, season: Int): SeasonData? = quiet {
        // A missing season reads as null, like any parse or network error inside quiet.
        val o = JSONObject(getText("library/$itemId/seasons/$season") ?: return null)
        val eps = o.optJSONArray("episodes") ?: JSONArray()
        SeasonData(o.optInt("season", season), (0 until eps.length()).map { i ->
            val e = eps.getJSONObject(i)
            val subs = e.optJSONArray("subtitles") ?: JSONArray()
            Episode(e.getString("hash"), e.optInt("season", season), e.optInt("episode"),
                e.optString("filename"), e.optDouble("durationSec", 0.0),
                e.optLong("watchProgressMs"), e.optLong("watchDurationMs"), e.optLong("watchUpdatedAt"),
                e.optDouble("introStartSec", 0.0), e.optDouble("introEndSec", 0.0),
                e.optString("titleEn"), e.optString("titleJa"), e.optString("overview"),
                e.optString("airDate"), e.optString("thumb", "").ifEmpty { null },
                (0 until subs.length()).map { j ->
                    val s = subs.getJSONObject(j)
                    val lang = s.optString("language")
                    // A missing label uses the upper-cased language and a missing URL uses
                    // subtitleUrl: language ja gives label JA and …/api/subtitles/<hash>/ja.srt.
                    SubTrack(lang, s.optString("label", lang.uppercase()),
                        s.optString("url").ifEmpty { subtitleUrl(e.getString("hash"), lang) })
                })
        })
    }

    fun fetchProgress(itemId: String): WatchState {
        // Not wrapped in quiet, so network errors throw; an item the server does not know reads as
        // an empty list.
        val o = JSONObject(getText("progress/$itemId") ?: "{}")
        val arr = o.optJSONArray("episodes") ?: JSONArray()
        return WatchState((0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            EpisodeProgress(e.optInt("season"), e.optInt("episode"), e.optString("hash"),
                e.optLong("positionMs"), e.optLong("durationMs"), e.optLong("updatedAt"))
        })
    }

    /**
     * False on a non-2xx answer and on any network error.
     */
    fun saveWatchProgress(hash: String, positionMs: Long, durationMs: Long): Boolean = quiet {
        send("POST", "progress", JSONObject().put("hash", hash).put("positionMs", positionMs)
            .put("durationMs", durationMs).toString())
    } ?: false

    fun fetchContinue(): List<ContinueEntry> {
        val arr = JSONArray(getText("continue") ?: "[]")
        return (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            // Season and episode default to 1 when absent; itemId is required, and a missing one
            // throws.
            ContinueEntry(e.getString("itemId"), e.optString("hash"), e.optInt("season", 1),
                e.optInt("episode", 1), e.optLong("positionMs"), e.optLong("durationMs"),
                e.optLong("updatedAt"), e.optBoolean("resumed"))
        }
    }

    /** Video of an episode; the server answers Range requests. */
    fun streamUrl(hash: String) = url("stream/$hash")

    /**
     * Used for any track whose season data gives no URL.
     */
    fun subtitleUrl(hash: String, lang: String) = url("subtitles/$hash/$lang.srt")

    /** Headers a player or downloader sends with [streamUrl]. */
    fun authHeaders(): Map<String, String> =
        if (token.isNullOrEmpty()) emptyMap() else mapOf("Authorization" to "Bearer $token")

    /** SRT text of a subtitle track ([SubTrack.url]); null if unavailable. */
    fun fetchSubtitle(url: String): String? = quiet {
        // Uses the URL exactly as given rather than building it under baseUrl, and adds the same
        // auth header as stream requests; a non-2xx answer gives null.
        val b = Request.Builder().url(url)
        authHeaders().forEach { (k, v) -> b.header(k, v) }
        client.newCall(b.build()).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
    }

    /**
     * Under cacheDir/peaks as <hash>.bin; null when no cache folder was given.
     */
    fun peaksCacheFile(hash: String): File? = cacheDir?.let { File(File(it, "peaks"), "$hash.bin") }

    /**
     * Network failures throw here; only a 404 gives null.
     */
    fun fetchPeaks(hash: String): Peaks? {
        val wire = getBytes("peaks/$hash") ?: return null
        // A failed cache write is ignored; the fetched data is still parsed and returned.
        peaksCacheFile(hash)?.let { f -> quiet { f.parentFile?.mkdirs(); f.writeBytes(wire) } }
        return Peaks.parse(wire)
    }

    // ------------------------------------------------------------ books

    fun fetchBooks(): List<ServerBook> {
        val arr = JSONArray(getText("books") ?: "[]")
        return (0 until arr.length()).map { i ->
            val b = arr.getJSONObject(i)
            // The format defaults to EPUB; id is required.
            ServerBook(b.getString("id"), b.optString("title"), b.optString("author"),
                b.optString("format", "EPUB"), b.optInt("chapterCount"), b.optBoolean("vertical"),
                b.optLong("sizeBytes"), b.optBoolean("hasCover"))
        }
    }

    /**
     * Any failure, a 404 included, gives null.
     */
    fun fetchBookCover(id: String): ByteArray? = quiet { getBytes("books/$id/cover") }

    /** Streams the book into [dest]; false on failure or when [onProgress] cancels. */
    fun downloadBook(id: String, dest: File, onProgress: (Long) -> Boolean): Boolean = try {
        // Not wrapped in quiet: only IOException is caught, and then the partial file is deleted.
        client.newCall(req("books/$id/file").build()).execute().use { r ->
            if (!r.isSuccessful) return false
            // A failed status or a missing body returns false before the file is opened.
            val body = r.body ?: return false
            var done = 0L
            var ok = true
            dest.outputStream().use { out ->
                body.byteStream().use { inp ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // onProgress gets the byte count so far; returning false stops the copy
                        // and the file is deleted.
                        if (!onProgress(done)) { ok = false; break }
                    }
                }
            }
            if (!ok) dest.delete()
            ok
        }
    } catch (e: IOException) { dest.delete(); false }

    fun fetchBookProgress(id: String): BookProgress? = quiet {
        val o = JSONObject(getText("books/$id/progress") ?: return null)
        BookProgress(o.optInt("chapter"), o.optInt("charOffset"), o.optLong("updatedAt"))
    }

    fun putBookProgress(id: String, p: BookProgress): Boolean = quiet {
        // updatedAt is sent as stored, in seconds.
        send("PUT", "books/$id/progress", JSONObject().put("chapter", p.chapter)
            .put("charOffset", p.charOffset).put("updatedAt", p.updatedAt).toString())
    } ?: false

    // ------------------------------------------------------------ news

    fun fetchNewsIndex(): News.Index? = quiet { News.parseIndex(getText("news") ?: return null) }

    /**
     * Parsing is left to News; a 404 or any failure gives null.
     */
    fun fetchNewsArticle(sourceId: String, newsId: String): News.Article? =
        quiet { News.parseArticle(getText("news/$sourceId/$newsId") ?: return null) }

    /**
     * Image bytes as sent; null on 404 or on error.
     */
    fun fetchNewsImage(sourceId: String, newsId: String): ByteArray? =
        quiet { getBytes("news/image/$sourceId/$newsId") }

    // ------------------------------------------------------------ JLPT

    fun fetchJlptExams(): List<Jlpt.ExamMeta>? = quiet { Jlpt.parseManifest(getText("jlpt/exams") ?: return null) }

    fun fetchJlptExam(examId: String): Jlpt.Exam? = quiet { Jlpt.parseExam(getText("jlpt/exams/$examId") ?: return null) }

    fun fetchJlptImage(examId: String, name: String): ByteArray? = quiet { getBytes("jlpt/exams/$examId/images/$name") }

    /**
     * Server rows and attempts are parsed by Jlpt.Progress; null means nothing could be read, not
     * an empty history.
     */
    fun fetchJlptProgress(): List<Jlpt.Row>? =
        quiet { Jlpt.Progress.parseServer(getText("jlpt/progress") ?: return null) }

    fun fetchJlptAttempts(): List<Jlpt.Attempt>? =
        quiet { Jlpt.Progress.parseServerAttempts(getText("jlpt/attempts") ?: return null) }

    /**
     * The bodies come from Jlpt.Progress; false on failure.
     */
    fun postJlptProgress(rows: List<Jlpt.Row>): Boolean =
        quiet { send("POST", "jlpt/progress", Jlpt.Progress.rowsToJson(rows)) } ?: false

    fun postJlptAttempts(a: List<Jlpt.Attempt>): Boolean =
        quiet { send("POST", "jlpt/attempts", Jlpt.Progress.attemptsToJson(a)) } ?: false

    // ------------------------------------------------------------ AI, reports, settings

    /** (provider, model); a null model means the server offers no AI. Null when unreachable. */
    fun aiStatus(): Pair<String, String?>? = quiet {
        val o = JSONObject(getText("ai/status") ?: return null)
        // A JSON-null or empty model becomes null, meaning the server offers no AI.
        o.optString("provider") to (if (o.isNull("model")) null else o.optString("model").ifEmpty { null })
    }

    /** The server's answer text; a refusal throws [Ai.Failure] with the server's message. */
    fun aiExplain(body: JSONObject): String = sendFor("POST", "ai/explain", body.toString()).use { r ->
        val text = r.body?.string() ?: ""
        // A body that is not a JSON object is read as empty, so the error message falls back to
        // the HTTP status text.
        val o = if (text.trimStart().startsWith("{")) JSONObject(text) else JSONObject()
        if (!r.isSuccessful || o.has("error")) throw Ai.Failure(o.optString("error").ifEmpty { "The AI is unavailable (HTTP ${r.code})" })
        o.getString("answer")
    }

    /**
     * Not wrapped in quiet, so network errors reach the caller.
     */
    fun reportEngineFlag(payload: JSONObject): Boolean = send("POST", "engine/flags", payload.toString())

    /**
     * The batch is wrapped as an object under the events key.
     */
    fun postDebugEvents(batch: List<JSONObject>): Boolean =
        quiet { send("POST", "debug/events", JSONObject().put("events", JSONArray(batch)).toString()) } ?: false

    fun putSettings(json: JSONObject): Boolean = quiet { send("PUT", "settings", json.toString()) } ?: false

    /**
     * Null when the server has no settings or cannot be reached.
     */
    fun fetchSettings(): JSONObject? = quiet { JSONObject(getText("settings") ?: return null) }

    companion object {
        /**
         * Media type of every JSON body this class sends.
         */
        private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        /**
         * One client for all instances, so every session shares its connections and timeouts.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Trades user + password for a session. Throws an IOException whose message can be shown
         * as is (wrong password, server unreachable).
         */
        fun login(baseUrl: String, user: String, pass: String, cacheDir: File? = null): OrosApi {
            val body = JSONObject().put("username", user).put("password", pass).toString()
            // A network failure is rethrown with a message that names the server.
            val r = try {
                client.newCall(Request.Builder().url("$baseUrl/api/login").post(body.toRequestBody(JSON)).build()).execute()
            } catch (e: IOException) {
                throw IOException("Can't reach the server at $baseUrl", e)
            }
            r.use {
                val text = it.body?.string() ?: ""
                // A body that is not JSON is read as an empty object, so the fallback messages
                // below apply.
                val o = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                // 401 and 403 use the server's error text when it sends one.
                if (it.code == 401 || it.code == 403) throw IOException(o.optString("error").ifEmpty { "Wrong user name or password" })
                if (!it.isSuccessful) throw IOException("Sign-in failed (HTTP ${it.code})")
                // A success without a token still fails.
                val token = o.optString("token").ifEmpty { throw IOException("Sign-in failed: no token") }
                // The instance keeps the address used for sign-in as its base URL.
                return OrosApi(baseUrl, token, cacheDir)
            }
        }
    }
}
