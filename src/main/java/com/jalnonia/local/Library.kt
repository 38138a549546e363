package com.jalnonia.local

import android.content.Context
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.SettingsSync
import com.jalnonia.book.BookSource
import java.io.File
import kotlin.concurrent.thread

/**
 * Bridge the local library into the app's existing playback plumbing.
 *
 * Local items are namespaced with a `local:` prefix on series ids. Episode
 * hashes come from [LocalMedia.hashFor], and [LocalMedia.get] resolves them
 * back to the local episode.
 */
object Library {
    private const val PREFIX = "local:"

    /**
     * Set in init. Any use before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var db: LibraryDb
    /**
     * This placeholder names the shared progress file until init supplies the real device id.
     */
    private var deviceId: String = "device"

    @Volatile private var items: List<OrosApi.LibraryItem> = emptyList()

    // The library as labelled feeds: one per source, or one per IPTV category.
    @Volatile private var feeds: List<Feed> = emptyList()

    /** A labelled group of library items and the source it came from. */
    class Feed(
        val id: String,
        val source: LibraryDb.Source,
        val kind: LibraryDb.Kind,
        val origin: String,
        val items: List<OrosApi.LibraryItem>,
    )

    const val TYPE_BOOK = "book"

    /**
     * Wire everything and load the library in the background. Failures there
     * are reported, not thrown.
     */
    fun init(ctx: Context) {
        // The application context is used so that no activity is kept alive by these singletons.
        LibraryFs.context = ctx.applicationContext
        db = LibraryDb(ctx)
        LocalMedia.subsDir = File(ctx.filesDir, "subs")
        BookFiles.dir = File(ctx.filesDir, "books")
        IptvCovers.dir = File(ctx.filesDir, "iptv-covers")
        deviceId = SettingsSync.deviceId(ctx)

        // Order matters on this thread: the IPTV and built-in book rows must be in the index
        // before loadAll reads it, and the shelf is rebuilt before shared progress is merged. Any
        // exception stops the remaining steps and is reported.
        thread(name = "library-load") {
            try {
                // IPTV catalogues and built-in books go in before the index is loaded.
                Iptv.load(ctx.applicationContext, db)
                DeviceBooks.installBuiltIn(ctx.applicationContext, db)
                LibraryScanner.loadAll(db)
                refreshItems()
                for (src in db.sources()) mergeSharedProgress(src)
            } catch (e: Exception) {
                Diag.report("library:init", e)
            }
        }
    }

    /** The library index. */
    fun db(): LibraryDb = db

    // --------------------------------------------------------------- id helpers

    fun isLocal(itemId: String): Boolean = itemId.startsWith(PREFIX)

    /**
     * An ebook, not a programme. Books carry chapters where episodes carry
     * seasons, so the two have to be told apart.
     */
    fun isBook(item: OrosApi.LibraryItem): Boolean = item.type == TYPE_BOOK

    /** The ebook behind a library item id. */
    fun book(itemId: String): LibraryDb.Book? = db.book(seriesId(itemId))

    /** Open a book's local file in its format. */
    fun openBook(book: LibraryDb.Book): BookSource? =
        BookFiles.open(BookFiles.localFile(book.id, book.format), book.format)

    /** Where this book was last read to, or none. */
    fun bookProgress(book: LibraryDb.Book): LibraryDb.BookProgress? = db.bookProgress(book.id)

    /** Record the chapter and character offset reached in a book. */
    fun saveBookProgress(book: LibraryDb.Book, chapter: Int, charOffset: Int) {
        db.saveBookProgress(book.id, chapter, charOffset)
    }

    /**
     * An id without the prefix is returned unchanged.
     */
    private fun seriesId(itemId: String): String = itemId.removePrefix(PREFIX)

    fun itemId(seriesId: String): String = PREFIX + seriesId

    // The library shelf.

    fun items(): List<OrosApi.LibraryItem> = items

    /** Labelled groups of the library. */
    fun feeds(): List<Feed> = feeds

    /** Rebuild the shelf from the index. */
    fun refreshItems() {
        val context = ArrayList<Feed>()
        for (src in db.sources()) {
            if (Iptv.isIptvSource(src)) {
                context += iptvFeeds(src)
                continue
            }
            val origin = when {
                DeviceBooks.isDevice(src) -> src.label
                // For example "Movies · <on_this_device text>". Network shares read "Movies ·
                // host/share".
                src.type == "folder" -> src.label + " · " + Lang.s("on_this_device")
                else -> src.label + " · " + src.host + "/" + src.share
            }
            val feedItems = when (src.kind) {
                LibraryDb.Kind.BOOKS -> db.books(src.id).map { b ->
                    OrosApi.LibraryItem(
                        seriesId = itemId(b.id), type = TYPE_BOOK,
                        title = b.title, titleJa = b.title, overview = "",
                        episodes = b.chapterCount, seasons = 0, runtimeMin = 0,
                    )
                }
                LibraryDb.Kind.MOVIES -> {
                    val meta = db.movieMeta(src.id)
                    db.series(src.id).map { s ->
                        val m = meta[s.id]
                        OrosApi.LibraryItem(
                            seriesId = itemId(s.id), type = "MOVIE",
                            title = s.title,
                            // Fall back to the English name rather than
                            // showing a blank title line.
                            titleJa = m?.titleJa?.takeIf { it.isNotEmpty() } ?: s.title,
                            overview = "", episodes = 1, seasons = 1,
                            runtimeMin = m?.runtimeMin ?: 0,
                            locales = buildLocales(s.title, m),
                            poster = m?.poster ?: "",
                        )
                    }
                }
                else -> db.series(src.id).map { s ->
                    OrosApi.LibraryItem(
                        seriesId = itemId(s.id), type = "series",
                        title = s.title, titleJa = s.title, overview = "",
                        episodes = s.episodeCount, seasons = s.seasonCount, runtimeMin = 0,
                    )
                }
            }
            // Feed ids are "src-<source id>". IPTV feeds add "|<category id>".
            context += Feed("src-${src.id}", src, src.kind, origin, feedItems)
        }
        // The lists are built locally and then published in one assignment each, so readers on
        // other threads never see a half-built list.
        feeds = context
        items = context.flatMap { it.items }
    }

    /** One feed per IPTV category that has titles. */
    private fun iptvFeeds(src: LibraryDb.Source): List<Feed> {
        val titles = db.iptvTitles(src.id).groupBy { it.categoryId }
        return db.iptvCategories(src.id).mapNotNull { cat ->
            val rows = titles[cat.id] ?: return@mapNotNull null
            Feed(
                id = "src-${src.id}|${cat.id}", source = src, kind = src.kind,
                origin = "IPTV · " + cat.name,
                items = rows.map { t ->
                    // Movie catalogues list each title as a single film; the
                    // rest as series.
                    val flat = src.kind == LibraryDb.Kind.MOVIES
                    OrosApi.LibraryItem(
                        seriesId = itemId(t.id),
                        type = if (flat) "MOVIE" else "series",
                        title = t.title,
                        titleJa = t.titleJa.ifEmpty { t.title },
                        overview = "",
                        episodes = if (flat) 1 else t.episodes,
                        seasons = if (flat) 1 else 0,
                        runtimeMin = t.runtimeMin,
                        locales = buildLocales(t.title,
                            LibraryDb.MovieMeta(t.titleJa, 0, t.poster, "",
                                t.synopsisEn, t.synopsisJa, t.runtimeMin)),
                        poster = t.poster,
                    )
                },
            )
        }
    }

    // IPTV titles are listed by category; episodes and details are loaded when
    // a title is opened.

    /** Load one IPTV title's episodes or streams. */
    fun ensureIptvEpisodes(itemId: String): Boolean =
        Iptv.ensureEpisodes(db, seriesId(itemId))

    /** Fill in an IPTV title's details when the detail screen opens. */
    fun ensureIptvDetails(itemId: String) {
        Iptv.ensureDetails(db, seriesId(itemId))
    }

    /** Movie metadata for an item, if its source has any. */
    fun movieMeta(itemId: String): LibraryDb.MovieMeta? {
        val sid = seriesId(itemId)
        val src = db.seriesSource(sid) ?: return null
        return db.movieMeta(src)[sid]
    }

    /** Whether this title came from a catalogue rather than a folder or card. */
    fun isIptv(itemId: String): Boolean = seriesId(itemId).startsWith("iptv-")

    /**
     * Rescan every IPTV source and rebuild the shelf. Returns the last failure
     * reason seen, or null, so the screen can say what happened.
     */
    fun refreshIptv(): String? {
        var problem: String? = null
        // Each scan overwrites LibraryScanner.state, so it is read straight after that source's
        // scan. Only the last failure is returned.
        for (src in Iptv.sources(db)) {
            LibraryScanner.scan(db, src)
            (LibraryScanner.state as? LibraryScanner.State.Failed)?.let { problem = it.reason }
        }
        refreshItems()
        return problem
    }

    /**
     * Per-locale descriptions, only when the index carries any. English always
     * leads.
     */
    private fun buildLocales(
        titleEn: String,
        m: LibraryDb.MovieMeta?,
    ): Map<String, OrosApi.Locale> {
        if (m == null) return emptyMap()
        // At most two entries, "en" and "ja".
        val out = HashMap<String, OrosApi.Locale>(2)
        out["en"] = OrosApi.Locale(title = titleEn, overview = m.synopsisEn)
        // A "ja" entry is added only when it has a Japanese title or synopsis. Any field still
        // missing falls back to the English one.
        if (m.titleJa.isNotEmpty() || m.synopsisJa.isNotEmpty()) {
            out["ja"] = OrosApi.Locale(
                title = m.titleJa.ifEmpty { titleEn },
                overview = m.synopsisJa.ifEmpty { m.synopsisEn },
            )
        }
        return out
    }

    // ------------------------------------------------------ seasons & episodes

    /** Distinct season numbers of a local series, in order. */
    fun seasons(itemId: String): List<Int> =
        db.episodes(seriesId(itemId)).map { it.season }.distinct().sorted()

    fun season(itemId: String, season: Int): OrosApi.SeasonData {
        val sid = seriesId(itemId)
        val eps = db.episodes(sid).filter { it.season == season }.map { toEpisode(it) }
        return OrosApi.SeasonData(season = season, episodes = eps)
    }

    private fun toEpisode(e: LibraryDb.Episode): OrosApi.Episode {
        val hash = LocalMedia.hashFor(e.id)
        val prog = db.progress(e.id)
        // Only language codes are known; the upper-cased code is the label.
        val subs = LocalMedia.subtitleLanguages(hash).map { code ->
            OrosApi.SubTrack(code, code.uppercase(), "")
        }
        return OrosApi.Episode(
            hash,
            e.season,
            e.episode,
            e.path.substringAfterLast('/'),
            0.0,
            prog?.positionMs ?: 0L,
            prog?.durationMs ?: 0L,
            prog?.updatedAt ?: 0L,
            0.0,
            0.0,
            e.title ?: if (e.episodeEnd != null) "Episodes ${e.episode}–${e.episodeEnd}" else "",
            "",
            "",
            "",
            null,
            subs,
        )
    }

    // ----------------------------------------------------------------- progress

    fun saveProgress(hash: String, positionMs: Long, durationMs: Long) {
        val media = LocalMedia.get(hash) ?: return
        // Seconds, not milliseconds. The merge below compares this against the updatedAt values in
        // shared files, so both must use the same unit.
        val now = System.currentTimeMillis() / 1000
        db.saveProgress(media.episodeId, positionMs, durationMs, now)
        // The local save has already happened, so a failed write to the share is reported and does
        // not undo it.
        try {
            publishProgress(media.source)
        } catch (e: Exception) {
            Diag.report("library:progress:publish", e, media.source.label)
        }
    }

    private fun publishProgress(source: LibraryDb.Source) {
        val smb = SmbSources.get(source.host, source.share) ?: return
        // The shared file is keyed by path, the local index by episode id;
        // map one to the other here.
        val episodes = HashMap<String, String>() // episodeId -> path
        for (s in db.series(source.id)) for (e in db.episodes(s.id)) episodes[e.id] = e.path

        // Only episodes of this source are published, keyed by their path on the share rather than
        // by their local episode id.
        val byPath = db.allProgress()
            .filterKeys { it in episodes }
            .entries.associate { (epId, p) ->
                episodes.getValue(epId) to SharedProgress.Entry(p.positionMs, p.durationMs, p.updatedAt)
            }

        val file = LocalMedia.joinPath(source.path, ".oros/" + SharedProgress.fileName(deviceId))
        smb.writeText(file, SharedProgress.render(byPath))
    }

    /**
     * Pick up progress other devices have written for this source, and keep
     * whichever position is newer for each episode. Files we wrote ourselves
     * are merged too, and never win over themselves.
     */
    fun mergeSharedProgress(source: LibraryDb.Source) {
        try {
            val smb = SmbSources.get(source.host, source.share) ?: return
            val dir = LocalMedia.joinPath(source.path, ".oros")
            // A share that has no .oros directory has nothing to merge.
            if (!smb.exists(dir)) return

            val texts = smb.list(dir)
                .filter { !it.isDirectory && it.name.startsWith("progress-") && it.name.endsWith(".json") }
                .map { smb.readText(dir + "/" + it.name) }
            if (texts.isEmpty()) return

            val merged = SharedProgress.merge(texts)
            // Invert: path -> episode id.
            val idByPath = HashMap<String, String>()
            for (s in db.series(source.id)) for (e in db.episodes(s.id)) idByPath[e.path] = e.id

            var n = 0
            for ((path, e) in merged) {
                // Paths that no episode of this source indexes, such as deleted or renamed files,
                // are skipped.
                val epId = idByPath[path] ?: continue
                val ours = db.progress(epId)
                // Keep the local position unless the shared one is newer.
                if (ours != null && e.updatedAt <= ours.updatedAt) continue
                // The shared timestamp is stored rather than the current time, so a later merge
                // compares against when the position was actually reached.
                db.saveProgress(epId, e.positionMs, e.durationMs, e.updatedAt)
                n++
            }
            if (n > 0) Diag.crumb("library", "merged $n progress entries from ${source.label}")
        } catch (e: Exception) {
            Diag.report("library:progress:merge", e, source.label)
        }
    }

    // -------------------------------------------------------------- management

    fun sources(): List<LibraryDb.Source> = db.sources()

    /**
     * Add a source and scan it off the main thread. [onDone] runs when the
     * scan ends.
     */
    fun addSource(
        source: LibraryDb.Source,
        onDone: (LibraryScanner.State) -> Unit = {},
    ) {
        // The source is added on the caller's thread. The scan, the shelf rebuild, the merge and
        // onDone then run in that order on the new thread.
        db.addSource(source)
        thread(name = "library-scan") {
            LibraryScanner.scan(db, source)
            refreshItems()
            mergeSharedProgress(source)
            onDone(LibraryScanner.state)
        }
    }

    /**
     * Index several sources one after another, off the main thread, on a
     * single thread rather than one scan per source.
     */
    fun scanInOrder(
        sources: List<LibraryDb.Source>,
        onDone: (List<LibraryScanner.State>) -> Unit = {},
    ) {
        thread(name = "library-scan") {
            // The states come back in the same order as sources.
            val states = sources.map { src ->
                LibraryScanner.scan(db, src)
                // Show each source's contents as it lands, not only at the end.
                refreshItems()
                LibraryScanner.state
            }
            onDone(states)
        }
    }

    fun rescan(source: LibraryDb.Source) {
        // Re-add the source to scan it again.
        addSource(source)
    }

    fun removeSource(id: String) {
        // Drop imported book files before the index that names them goes.
        for (b in db.books(id)) {
            // Every file sharing the book's base name is deleted, whatever its extension. For
            // "abc.epub" that means every "abc.*" file. If the directory is missing, listFiles
            // returns null and nothing is deleted.
            val base = BookFiles.localFile(b.id, b.format).nameWithoutExtension
            BookFiles.dir.listFiles { f -> f.name.startsWith("$base.") }
                ?.forEach { it.delete() }
        }
        db.removeSource(id)
        LibraryFs.forget(id)
        // The index is reloaded and the shelf rebuilt only after the source is gone from the
        // database.
        LocalMedia.clear()
        LibraryScanner.loadAll(db)
        refreshItems()
    }
}
