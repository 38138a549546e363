package com.jalnonia.local

import android.net.Uri
import com.jalnonia.Diag
import com.jalnonia.Offline
import java.io.File
import java.security.MessageDigest

/**
 * Registry of episodes whose bytes live in a library source or at an http(s) URL. Callers
 * address an episode by its hash and get back a Uri, subtitle text or card media; the
 * storage behind it is resolved through [LibraryFs].
 */
object LocalMedia {

    /** A registered episode. [path] is resolved through the source's [LibraryFs], or is an http(s) URL. */
    data class LocalEpisode(
        val hash: String,
        val source: LibraryDb.Source,
        val seriesId: String,
        val seriesFolder: String,
        val episodeId: String,
        val path: String,
        val subtitles: List<SubtitleFile>,
    )

    data class SubtitleFile(
        val path: String,
        /** Null when unknown; the language is then sniffed from the file's contents. */
        val language: String?,
        val flavours: Set<String>,
    )

    /** hash -> registered episode. */
    private val byHash = HashMap<String, LocalEpisode>()

    /** Where subtitle text is cached, one file per (episode, language). Null disables the cache. */
    @Volatile var subsDir: File? = null

    /** Embedded subtitle tracks of each episode, probed once per hash. Only tracks with a
     *  language are kept. */
    private val embedded = HashMap<String, List<EmbeddedSubs.Track>>()

    /** Memoised language-sniff results, keyed by source-id + path. */
    private val sniffed = HashMap<String, String?>()

    /** Derives the stable hash for an episode id without touching any file: the first six
     *  bytes of its SHA-1, each formatted and joined. */
    fun hashFor(episodeId: String): String {
        return MessageDigest.getInstance("SHA-1").digest(episodeId.toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
    }

    /** Records an episode as addressable. Re-registering the same hash overwrites it. */
    fun register(e: LocalEpisode) {
        synchronized(byHash) { byHash[e.hash] = e }
    }

    /** Looks up an already-registered episode. Null means not local, or not yet indexed. */
    fun get(hash: String): LocalEpisode? = synchronized(byHash) { byHash[hash] }

    /** True when this hash has been registered. */
    fun isLocal(hash: String): Boolean = get(hash) != null

    /** True for an http(s) URL rather than a file in a library source. */
    fun isRemote(e: LocalEpisode): Boolean =
        e.path.startsWith("http://") || e.path.startsWith("https://")

    /** A playable Uri for the episode. A remote episode's path is already a URL and is
     *  parsed as is; otherwise the source's [LibraryFs] maps the path to a Uri. */
    fun videoUri(hash: String): Uri? {
        val e = get(hash) ?: return null
        if (isRemote(e)) return Uri.parse(e.path)
        val fs = LibraryFs.of(e.source) ?: return null
        return fs.uri(e.path)
    }

    /** Openers for a MediaExtractor and a MediaMetadataRetriever on this episode, plus its file name. */
    fun cardMedia(hash: String): Offline.CardMedia? {
        val e = get(hash) ?: return null
        if (isRemote(e)) return Offline.CardMedia(
            { setDataSource(e.path, mapOf("User-Agent" to Iptv.USER_AGENT)) },
            { setDataSource(e.path, mapOf("User-Agent" to Iptv.USER_AGENT)) },
            e.path.substringAfterLast('/'),
        )
        val fs = LibraryFs.of(e.source) ?: return null
        return Offline.CardMedia(
            { fs.openExtractor(this, e.path) },
            { fs.openRetriever(this, e.path) },
            e.path.substringAfterLast('/'),
        )
    }

    /** The cheap check whether this episode can serve [language]: known sidecar languages
     *  and the cache, without reading any file. */
    fun hasSubtitleQuick(hash: String, language: String): Boolean {
        val e = get(hash) ?: return false
        if (e.subtitles.any { it.language == language }) return true
        val cache = cacheFile(e, language)
        return cache != null && cache.isFile && cache.length() > 0
    }

    /** Like [hasSubtitleQuick], but sniffs the language of sidecars that have none. */
    fun hasSubtitle(hash: String, language: String): Boolean {
        val e = get(hash) ?: return false
        val fs = LibraryFs.of(e.source) ?: return false
        if (e.subtitles.any { (it.language ?: sniff(fs, e, it)) == language }) return true
        val cache = cacheFile(e, language)
        return cache != null && cache.isFile && cache.length() > 0
    }

    /** SRT text of the embedded track in [language], extracted on first demand and cached.
     *  Not done for remote episodes. */
    fun extractEmbedded(hash: String, language: String): String? {
        val e = get(hash) ?: return null
        if (isRemote(e)) return null
        val fs = LibraryFs.of(e.source) ?: return null
        return extractEmbedded(e, fs, language)
    }

    private fun extractEmbedded(e: LocalEpisode, fs: LibraryFs, language: String): String? {
        cacheFile(e, language)?.takeIf { it.isFile && it.length() > 0 }?.let { return it.readText() }
        if (embeddedTracks(e).none { it.language == language }) return null
        val uri = fs.uri(e.path)
        val t0 = System.currentTimeMillis()
        val cues = try {
            EmbeddedSubs.extract(uri, language)?.takeIf { it.isNotEmpty() }
        } catch (err: Exception) {
            Diag.report("local:extract", err, e.path); null
        } ?: return null
        // Log how many cues were extracted and how long it took.
        Diag.crumb("subs",
            "extracted ${cues.size} $language cues from ${e.path.substringAfterLast('/')}" +
            "${System.currentTimeMillis() - t0}")
        return saveExtracted(e, fs, language, cues)
    }

    /** Saves cues captured during playback as this episode's [language] subtitle, unless it
     *  already has one. Returns whether anything was saved. */
    fun saveTapped(hash: String, language: String, cues: List<EmbeddedSubs.Cue>): Boolean {
        val e = get(hash) ?: return false
        if (isRemote(e)) return false
        val fs = LibraryFs.of(e.source) ?: return false
        if (cues.isEmpty() || hasSubtitleQuick(hash, language)) return false
        saveExtracted(e, fs, language, cues.sortedBy { it.startMs })
        return true
    }

    /** Writes the cues as SRT to the cache (when set) and as a sidecar beside the video,
     *  records the sidecar and re-registers the episode with it. Returns the SRT text. */
    private fun saveExtracted(e: LocalEpisode, fs: LibraryFs, language: String,
                              cues: List<EmbeddedSubs.Cue>): String {
        val clean = EmbeddedSubs.toSrt(cues)
        cacheFile(e, language)?.let {
            try { it.writeText(clean) } catch (err: Exception) { Diag.report("local:cache", err, e.hash) }
        }
        val name = e.path.substringBeforeLast('.') + ".$language"
        try {
            fs.writeText(name, clean)
            Diag.crumb("subs", "wrote sidecar ${name.substringAfterLast('/')}")
            Library.db().addSubtitle(e.episodeId, name, language)
            register(e.copy(subtitles = e.subtitles + SubtitleFile(name, language, emptySet())))
        } catch (err: Exception) { Diag.report("local:sidecar", err, name) }
        return clean
    }

    /** Text of the [track]-th sidecar in [language], plain files first, falling back to
     *  the cache when there is no such sidecar. Not done for remote episodes. */
    fun subtitleText(hash: String, language: String, track: Int): String? {
        val e = get(hash) ?: return null
        if (isRemote(e)) return null
        val fs = LibraryFs.of(e.source) ?: return null
        val own = e.subtitles.filter { (it.language ?: sniff(fs, e, it)) == language }
        val file = own.sortedWith(SubtitlePick.plainFirst).getOrNull(track)
            ?: return cacheFile(e, language)?.takeIf { it.isFile && it.length() > 0 }?.readText()
        return try { fs.readText(file.path) }
                 catch (err: Exception) { Diag.report("local:subtitle", err, file.path); null }
    }

    /** Distinct languages of this episode's sidecars, sniffing those without one. A remote
     *  episode only reports what the cache holds. */
    fun subtitleLanguages(hash: String): List<String> {
        val e = get(hash) ?: return emptyList()
        if (isRemote(e)) {
            return listOfNotNull(cacheFile(e, "ja")?.takeIf { it.isFile && it.length() > 0 }?.let { "ja" })
        }
        val fs = LibraryFs.of(e.source) ?: return emptyList()
        val sidecars = e.subtitles.mapNotNull { it.language ?: sniff(fs, e, it) }
        return sidecars.distinct()
    }

    /** Resolves a sidecar's language when its name did not say. */
    private fun sniff(fs: LibraryFs, e: LocalEpisode, s: SubtitleFile) = synchronized(sniffed) {
        val key = "${e.source.id}|${s.path}"
        sniffed.getOrPut(key) { try { sniffHead(fs, s.path) } catch (err: Exception) { Diag.report("local:sniff", err, s.path); null } }
    }

    /** Guesses a language from the script found in the first 4 KiB of the file. */
    private fun sniffHead(fs: LibraryFs, path: String): String? {
        val head = fs.openAt(path, 0).use {
            val b = ByteArray(4096)
            val n = it.read(b)
            if (n <= 0) "" else String(b, 0, n, Charsets.UTF_8)
        }
        return when {
            head.any { it.code in 0x3040..0x30FF } -> "ja"
            head.any { it.code in 0xAC00..0xD7A3 } -> "ko"
            head.any { it.code in 0x4E00..0x9FFF } -> "zh"
            head.any { it.isLetter() } -> "en"
            else -> null
        }
    }

    /** Joins a root and a relative path with '/', skipping empty parts. */
    fun joinPath(root: String, rel: String): String {
        val r = root.trim('/')
        val p = rel.trim('/')
        return listOf(r, p).filter { it.isNotEmpty() }.joinToString("/")
    }

    /** Where a language's cues live on disk. Null before [subsDir] is set. */
    private fun cacheFile(e: LocalEpisode, language: String): File? {
        val dir = subsDir ?: return null
        dir.mkdirs()
        return File(dir, "${e.hash}.$language")
    }

    private fun embeddedTracks(e: LocalEpisode): List<EmbeddedSubs.Track> = synchronized(embedded) {
        embedded.getOrPut(e.hash) {
            // A failed probe is reported and treated as no embedded tracks.
            val fs = LibraryFs.of(e.source) ?: return@getOrPut emptyList()
            try { EmbeddedSubs.probe(fs.uri(e.path)).filter { it.language != null } }
            catch (err: Exception) { Diag.report("local:probe", err, e.path); emptyList() }
        }
    }

    fun clear() = synchronized(byHash) { byHash.clear() }
}
