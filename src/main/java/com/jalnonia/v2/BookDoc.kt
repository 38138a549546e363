package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.book.BookSource
import com.jalnonia.book.WholeBook
import com.jalnonia.local.Books
import java.io.IOException

/** A library book opened through [Books]. [startChapter] and
 *  [startOffset] are the saved position the doc opens at. */
class BookDoc(
    private val item: OrosApi.LibraryItem,
    private val startChapter: Int,
    private val startOffset: Int,
) : ReaderDoc {
    override val id: String get() = item.id
    override val kind get() = ReaderPrefs.Kind.BOOK
    /** The resolved book's title, else the library item's. */
    override fun title(): String = ref?.title ?: item.title()
    /**
     * Cached on first open; saveProgress does nothing until open has resolved the book.
     */
    private var ref: Books.Ref? = null
    @Throws(IOException::class)
    override fun open(app: App): BookSource {
        // An unknown id throws IllegalStateException, not IOException.
        val b = ref ?: Books.resolve(app, item.id)
            ?: throw IllegalStateException("book not in library")
        ref = b
        Books.ensureFile(app, b)
        return Books.open(b)
    }
    override fun resumeAt(app: App, whole: WholeBook): Int =
        whole.globalOffset(startChapter, startOffset).coerceIn(0, whole.charCount)
    override fun saveProgress(app: App, offset: Int) {
        val b = ref ?: return
        // Stored with chapter 0 and the offset as given.
        Books.saveProgress(app, b, 0, offset)
    }
}
