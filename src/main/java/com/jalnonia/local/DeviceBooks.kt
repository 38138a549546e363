package com.jalnonia.local

import android.content.Context
import com.jalnonia.Diag

/**
 * The offline-readable shelf: books bundled as APK assets.
 *
 * The built-in books are COPIED into the managed directory (BookFiles.dir) and
 * indexed from there, not opened from the asset stream. The copies are derived
 * data; the APK holds the originals.
 */
object DeviceBooks {
    /** Source type of on-device shelves. */
    const val TYPE = "device"
    /** The built-in source. */
    const val BUILTIN_ID = "device|builtin"
    /** Source id reserved for device files. */
    const val FILES_ID = "device|files"
    /** Asset directory holding the built-in books. */
    private const val ASSET_DIR = "books"

    /** True for on-device shelves. */
    fun isDevice(source: LibraryDb.Source): Boolean = source.type == TYPE

    /**
     * Install the built-in shelf. When the stored rows already match the
     * current asset set and every file is present at its recorded size,
     * nothing is copied. Otherwise every asset is copied and indexed again;
     * a book that fails to copy or open is skipped.
     */
    fun installBuiltIn(ctx: Context, db: LibraryDb) {
        // A listing failure is reported and handled like no assets, leaving the stored rows as
        // they are.
        val names = try {
            ctx.assets.list(ASSET_DIR)?.filter { n ->
                BookScanner.Format.values().any { n.endsWith(".${it.ext}") }
            }?.sorted()
        } catch (e: Exception) { Diag.report("books:builtin-list", e); null }
        if (names == null) return
        // With no assets the source is not registered and existing rows are left in place.
        if (names.isEmpty()) return

        /** Deterministic, derived from the asset name. */
        fun id(name: String) = "$BUILTIN_ID|$name"
        val stored = db.books(BUILTIN_ID)
        // Current = the exact expected id set AND every stored row's file
        // still present at its recorded size.
        val current = stored.map { it.id }.toSet() == names.map(::id).toSet() &&
            stored.all { val f = BookFiles.localFile(it.id, it.format); f.exists() && f.length() == it.sizeBytes }
        // Register the shelf source if it isn't there yet.
        if (db.sources().none { it.id == BUILTIN_ID }) db.addSource(
            LibraryDb.Source(BUILTIN_ID, LibraryDb.Kind.BOOKS, TYPE, "", "", "", null, null,
                label = "青空文庫"))
        // The source is registered before this return, so the shelf exists even when nothing is
        // copied.
        if (current) return                                // nothing changed: nothing to copy
        BookFiles.dir.mkdirs()
        val books = ArrayList<LibraryDb.Book>()
        for (name in names) {
            try {
                // The list was filtered on these extensions, so first() always finds a match.
                val format = BookScanner.Format.values()
                    .first { name.endsWith(".${it.ext}") }
                val dest = BookFiles.localFile(id(name), format)
                // Any earlier copy at this path is overwritten.
                ctx.assets.open("$ASSET_DIR/$name").use { input ->
                    dest.outputStream().use { input.copyTo(it) }
                }
                // Opening the copy surfaces a corrupt file here rather than at
                // read time; such a book is skipped.
                val src = BookFiles.open(dest, format)
                try {
                    val m = src.meta
                    // A blank title falls back to the asset name without its extension, so
                    // "abc.epub" becomes "abc". sizeBytes is taken from the copy, which is what
                    // the current check compares on the next run.
                    books.add(LibraryDb.Book(
                        id = id(name), sourceId = BUILTIN_ID, path = name,
                        format = format,
                        title = m.title.ifBlank { name.substringBeforeLast('.') },
                        author = m.author, language = m.language,
                        chapterCount = m.chapterCount, sizeBytes = dest.length(),
                        vertical = m.vertical))
                } finally {
                    src.close()
                }
            } catch (e: Exception) { Diag.report("books:builtin", e, name) }
        }
        // Only books that copied and opened are stored. A skipped asset leaves the id sets
        // unequal, so every later run copies all assets again.
        db.storeBooks(BUILTIN_ID, books)
        Diag.crumb("books", "built-in shelf: ${books.size} books")
    }
}
