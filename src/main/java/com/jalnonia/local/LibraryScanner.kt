package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.ReadingLayer
import com.jalnonia.book.BookSource
import java.security.NoSuchAlgorithmException

/**
 * Walks a source, parses names, persists the result, and registers everything
 * with the media resolver.
 *
 * Progress is a sealed state the UI can observe.
 */
object LibraryScanner {

    const val SERIES_DICT = "oros-dict.json"

    // ---- Scan progress, observable from the UI ----------------------------

    sealed class State {
        object Idle : State()
        data class Scanning(val sourceId: String, val detail: String) : State()
        data class Done(
            val sourceId: String, val series: Int, val episodes: Int, val ms: Long,
            val books: Int = 0,
        ) : State()
        data class Failed(val sourceId: String, val reason: String) : State()
    }

    /**
     * Volatile so a scan on another thread is seen by UI readers.
     */
    @Volatile var state: State = State.Idle
        private set

    fun scan(db: LibraryDb, source: LibraryDb.Source) {
        val t0 = System.currentTimeMillis()
        state = State.Scanning(source.id, "connecting to ${source.host}")
        // Device sources are checked first and report zero series, zero episodes and zero time.
        if (DeviceBooks.isDevice(source)) {
            // No scan needed; only report the stored book count.
            state = State.Done(source.id, 0, 0, 0, db.books(source.id).size)
            return
        }
        if (Iptv.isIptvSource(source)) {
            // A refresh, not a directory walk.
            try {
                val n = Iptv.refresh(db, source) { state = State.Scanning(source.id, it) }
                // Registers the channels that the refresh just stored.
                load(db, source)
                // The refresh count is reported as series, with no episodes.
                state = State.Done(source.id, n, 0,
                    System.currentTimeMillis() - t0)
            } catch (e: Exception) {
                Diag.report("library:iptv", e, source.id)
                state = State.Failed(source.id, "IPTV: ${e.message ?: e.javaClass.simpleName}")
            }
            return
        }
        try {
            // error() throws, so a source without files ends as Failed below.
            val fs = LibraryFs.of(source) ?: error("no files behind ${source.label}")
            state = State.Scanning(source.id, "listing ${source.label}")

            // Walk at most three levels deep.
            val entries = fs.walk(maxDepth = 3)
            state = State.Scanning(source.id, "reading ${entries.size} entries")

            if (source.kind == LibraryDb.Kind.BOOKS) {
                val books = scanBooks(fs, source, entries)
                db.storeBooks(source.id, books)
                state = State.Done(source.id, 0, 0, System.currentTimeMillis() - t0,
                    books.size)
                Diag.crumb("library", "scanned ${source.label}: ${books.size} books")
                return
            }

            val scanned = when (source.kind) {
                LibraryDb.Kind.SERIES -> SeriesScanner.scan(entries)
                else -> MovieScanner.scan(entries)
            }
            // Stored before load, because load registers from the database, not from this scan
            // result.
            db.storeScan(source.id, scanned)

            load(db, source)

            state = State.Done(source.id, scanned.size,
                scanned.sumOf { it.episodes.size }, System.currentTimeMillis() - t0)
            Diag.crumb("library",
                "scanned ${source.label}: ${scanned.size} series, ${scanned.sumOf { it.episodes.size }} episodes")
        } catch (e: Exception) {
            Diag.report("library:scan", e, source.label)
            // Exceptions without a message fall back to their class name.
            state = State.Failed(source.id, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Scan a books source: copy each file down once, read its metadata out of
     * it, and (where the collection carries one) pick up its cover.
     */
    private fun scanBooks(fs: LibraryFs, source: LibraryDb.Source,
                          entries: List<SeriesScanner.Entry>):
                          List<LibraryDb.Book> {
        val out = ArrayList<LibraryDb.Book>()
        val candidates = BookScanner.scan(entries)
        // Each book fails on its own: it is reported and left out of the result, so storeBooks
        // receives only books that opened.
        candidates.forEachIndexed { idx, c ->
            val id = "${source.id}|${c.path}"
            val name = c.path.substringAfterLast('/')
            state = State.Scanning(source.id, "book ${idx + 1}/${candidates.size}: $name")
            try {
                val expected = fs.size(c.path)
                // Checked before ensureLocal so the crumb below fires only when a copy actually
                // happened. A local file whose length differs from the remote size counts as not
                // yet present.
                val had = BookFiles.localFile(id, c.format).let { it.exists() && it.length() == expected }
                val file = BookFiles.ensureLocal(fs, id, c.path, c.format, expected)
                // Integer division, so 1,536,000 bytes shows as 1500 KB.
                if (!had) Diag.crumb("books", "copied $name (${expected / 1024} KB)")
                // A local cover sidecar, if the collection brought one: same
                // basename (or the same name under covers/), image extension.
                val base = c.path.substringBeforeLast('.')
                // A sidecar matches on the path without its extension. For "Show/Book.epub" that
                // is "Show/Book.jpg", or "covers/Book.png" at the root. Extensions are compared
                // case-insensitively.
                val sidecar = entries.firstOrNull {
                    !it.isDirectory && it.path.substringBeforeLast('.')
                        .let { p -> p == base || p == "covers/${base.substringAfterLast('/')}" } &&
                    it.path.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png")
                }
                // Only the id and format are filled in on this Ref. An already stored cover is
                // never overwritten by a sidecar.
                if (sidecar != null && !BookCovers.file(Books.Ref("", "", "", c.format, 0, false,
                        0, null, id)).exists()) {
                    // A cover failure is reported on its own and does not drop the book.
                    try {
                        val bytes = fs.openAt(sidecar.path, 0).use { it.readBytes() }
                        BookCovers.store(id, c.format, bytes)
                    } catch (e: Exception) {
                        Diag.report("library:book-cover", e, sidecar.path)
                    }
                }
                // open() both proves the file readable and yields its metadata.
                BookFiles.open(file, c.format).use { src ->
                    val m = src.meta
                    out.add(LibraryDb.Book(
                        id = id, sourceId = source.id, path = c.path, format = c.format,
                        title = m.title.ifBlank { name.substringBeforeLast('.') },
                        author = m.author, language = m.language,
                        chapterCount = m.chapterCount, sizeBytes = expected,
                        vertical = m.vertical))
                }
            } catch (e: Exception) {
                Diag.report("library:book", e, c.path)
            }
        }
        return out
    }

    /**
     * Register already-stored scan results without re-walking the source:
     * episodes with their subtitles, plus per-series and collection
     * dictionaries.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun load(db: LibraryDb, source: LibraryDb.Source) {
        // Books are not registered with the media resolver.
        if (source.kind == LibraryDb.Kind.BOOKS) return    // nothing to resolve
        if (Iptv.isIptvSource(source)) { loadIptv(db, source); return }
        val fs = LibraryFs.of(source) ?: return
        // A collection dictionary: one oros-dict.json at the library root,
        // read once per source and handed to every series after its own one.
        val collectionDict: String? = try {
            if (fs.exists(SERIES_DICT)) fs.readText(SERIES_DICT).also {
                Diag.crumb("library", "collection dictionary at ${source.label}")
            } else null
        } catch (e: Exception) { Diag.report("library:collection-dict", e, SERIES_DICT); null }
        for (series in db.series(source.id)) {
            for (ep in db.episodes(series.id)) {
                val hash = LocalMedia.hashFor(ep.id)
                LocalMedia.register(LocalMedia.LocalEpisode(
                    hash, source, series.id, series.folder, ep.id, ep.path,
                    db.subtitles(ep.id).map {
                        LocalMedia.SubtitleFile(it.path, it.language, it.flavours)
                    }))
            }
            // Per-title dictionary - only when the series folder is a folder,
            // not a single video file.
            val ownFolder = !NameParser.VIDEO_EXT.contains(
                NameParser.extension(series.folder))
            val dictPath = "${series.folder}/$SERIES_DICT"
            // A dictionary failure is reported per series. That series' episodes are already
            // registered, and the loop goes on.
            try {
                val own = if (ownFolder && fs.exists(dictPath)) fs.readText(dictPath) else null
                // Own dictionary first, then the collection one. A missing one is dropped, and
                // with neither nothing is registered.
                val layers = listOfNotNull(own, collectionDict)
                if (layers.isNotEmpty()) {
                    ReadingLayer.registerSeriesDicts(
                        Library.itemId(series.id),
                        layers,   // own dictionary first
                    )
                    Diag.crumb("library", "series dictionary for ${series.title}" +
                        if (own == null) " (collection only)" else "")
                }
            } catch (e: Exception) { Diag.report("library:dict", e, series.folder) }
        }
    }

    /**
     * IPTV: register the stored channels as playable streams, with no
     * subtitles or dictionaries.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun loadIptv(db: LibraryDb, source: LibraryDb.Source) {
        var n = 0
        for (series in db.series(source.id)) {
            for (ep in db.episodes(series.id)) {
                LocalMedia.register(LocalMedia.LocalEpisode(
                    hash = LocalMedia.hashFor(ep.id),
                    source = source,
                    seriesId = series.id,
                    seriesFolder = series.folder,
                    episodeId = ep.id,
                    path = ep.path,
                    subtitles = emptyList(),
                ))
                n++
            }
        }
        Diag.crumb("library", "registered $n IPTV streams for ${source.id}")
    }

    fun loadAll(db: LibraryDb) {
        // One failing source is reported and the rest still load.
        for (source in db.sources()) {
            try {
                load(db, source)
            } catch (e: Exception) {
                Diag.report("library:load", e, source.label)
            }
        }
    }
}

/** BookSource has close() but is not Closeable; this gives it the same use {} as a stream. */
private inline fun <R> BookSource.use(block: (BookSource) -> R): R = try { block(this) } finally { close() }
