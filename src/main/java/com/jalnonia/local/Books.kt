package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.book.BookSource
import com.jalnonia.v2.App
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * One book, no matter where it lives — on this phone or on the server.
 * Everything downstream (reader, progress, highlights, bookmarks) works in
 * terms of a [Ref]; this object is the only place that knows the two apart.
 *
 * Nothing is streamed: the file is fetched once ([ensureFile]) and kept under
 * the managed books directory, and the same [BookSource] reads it from there,
 * whichever way the book arrived.
 *
 * Reading position is last-write-wins by timestamp: the server position is
 * adopted only when it is strictly newer than the local one.
 */
object Books {

    /** "srv:<id>" — item id prefix for server books. */
    private const val SRV = "srv:"

    /**
     * A book as the reader sees it. Local and server books differ only in serverId and key, so
     * callers branch on fromServer rather than on the item id.
     */
    class Ref(
        val itemId: String,
        val title: String,
        val author: String,
        val format: BookScanner.Format,
        val chapterCount: Int,
        val vertical: Boolean,
        val sizeBytes: Long,
        /** Server-side id, or null for a local book. */
        val serverId: String?,
        /** Stable key == local book id on this device; also the annotation key. */
        val key: String,
        /** Does the server hold a cover for this book? */
        val hasCover: Boolean = false,
    ) {
        val fromServer: Boolean get() = serverId != null
    }

    // -------- resolution -------------------------------------------------

    /** Wrap a server book as a library item. */
    fun item(b: OrosApi.ServerBook) = OrosApi.LibraryItem(
        seriesId = SRV + b.id, type = "book", title = b.title, titleJa = b.title,
        overview = "", episodes = b.chapterCount, seasons = 0, runtimeMin = 0)

    /**
     * Resolve an item id to a [Ref]. Server books are resolved from the server
     * book list held in memory; local books from the library index.
     */
    fun resolve(app: App, itemId: String): Ref? {
        if (itemId.startsWith(SRV)) {
            val id = itemId.removePrefix(SRV)
            val b = app.serverBooks.firstOrNull { it.id == id } ?: return null
            // The key uses "srv|", not the "srv:" item prefix, so it cannot collide with a local
            // book id. Any format other than TEXT, in any case, is treated as EPUB.
            return Ref(
                itemId = itemId, title = b.title, author = b.author,
                format = if (b.format.equals("TEXT", true)) BookScanner.Format.TEXT
                else BookScanner.Format.EPUB,
                chapterCount = b.chapterCount, vertical = b.vertical,
                sizeBytes = b.sizeBytes, serverId = b.id, key = "srv|" + b.id,
                hasCover = b.hasCover,
            )
        }
        // For a local book the key is the library book id, and hasCover keeps its default of
        // false.
        val b = Library.book(itemId) ?: return null
        return Ref(itemId, b.title, b.author, b.format, b.chapterCount, b.vertical,
            b.sizeBytes, null, b.id)
    }

    /** Where this book's bytes live (whether or not they're there yet). */
    fun file(ref: Ref): File = BookFiles.localFile(ref.key, ref.format)

    /**
     * A sizeBytes of zero or less means the size is unknown, so any existing file counts as
     * present.
     */
    fun isLocal(ref: Ref): Boolean {
        val f = file(ref)
        // Size check catches a truncated download or a purged cache entry.
        return f.exists() && (ref.sizeBytes <= 0 || f.length() == ref.sizeBytes)
    }

    // -------- acquisition ------------------------------------------------

    /**
     * Make sure the whole book is in the managed directory, downloading from
     * the server if needed. Blocks — call off the main thread. [onProgress]
     * may cancel.
     */
    fun ensureFile(app: App, ref: Ref, onProgress: (Long) -> Boolean = { true }): File {
        val dest = file(ref)
        // A complete copy is returned without touching the network, so this also works offline.
        if (isLocal(ref)) return dest
        // A local book whose file is gone has no other source, so it fails here instead of
        // downloading.
        val sid = ref.serverId
            ?: throw IllegalStateException("book copy missing: ${ref.title}")
        val api = app.api ?: throw IllegalStateException("not connected to the server")
        BookFiles.dir.mkdirs()
        // The download writes straight to the final path. isLocal's size check rejects a partial
        // file on the next call.
        if (!api.downloadBook(sid, dest, onProgress)) {
            throw IllegalStateException("download failed")
        }
        return dest
    }

    @Throws(IOException::class)
    fun open(ref: Ref): BookSource = BookFiles.open(file(ref), ref.format)

    // -------- progress ---------------------------------------------------

    /**
     * Newest reading position. Remote progress is adopted (persisted locally
     * too) only when it is BOTH newer and actually a position: chapter 0
     * offset 0 from the server must not drag a half-read novel back to the
     * prologue.
     */
    fun progress(app: App, ref: Ref): LibraryDb.BookProgress? {
        val local = Library.db().bookProgress(ref.key)
        val sid = ref.serverId ?: return local
        val api = app.api ?: return local
        val remote = api.fetchBookProgress(sid) ?: return local
        // A missing local row counts as time 0. Example: local at 1000 and remote chapter 3 at
        // 1200 means remote is adopted. Remote chapter 0, offset 0 at 1500 is ignored.
        if (remote.updatedAt > (local?.updatedAt ?: 0L) &&
            (remote.chapter > 0 || remote.charOffset > 0)
        ) {
            // The remote timestamp is stored unchanged, so the same server row is not newer next
            // time and is not saved again.
            Library.db().saveBookProgress(ref.key, remote.chapter,
                remote.charOffset, remote.updatedAt)
            return LibraryDb.BookProgress(remote.chapter, remote.charOffset, remote.updatedAt)
        }
        return local
    }

    /** Persist locally at once; push to the server best-effort after the turn. */
    fun saveProgress(app: App, ref: Ref, chapter: Int, charOffset: Int) {
        // Seconds, the unit stored locally, sent to the server and compared in progress().
        val now = System.currentTimeMillis() / 1000
        Library.db().saveBookProgress(ref.key, chapter, charOffset, now)
        val sid = ref.serverId ?: return
        val api = app.api ?: return
        // Off the main thread: a page turn must not wait on the network.
        // Failure only logs — the local row stands.
        thread(name = "book-progress") {
            val ok = api.putBookProgress(sid,
                OrosApi.BookProgress(chapter, charOffset, now))
            if (!ok) Diag.crumb("books", "progress push failed for $sid (kept locally)")
        }
    }
}
