package com.jalnonia.v2

import com.jalnonia.book.BookSource
import com.jalnonia.book.WholeBook
import java.io.IOException

/** What an open reader screen reads: one document, wherever it comes from. */
interface ReaderDoc {
    val id: String
    val kind: ReaderPrefs.Kind
    fun title(): String
    /** Annotation scope: the document id plus an ordinal (0 by default). */
    fun flagContext(): Pair<String, Int> = id to 0
    /**
     * Null by default means the document shows no header.
     */
    fun header(): ReaderHeader? = null
    @Throws(IOException::class)
    fun open(app: App): BookSource
    fun resumeAt(app: App, whole: WholeBook): Int
    fun saveProgress(app: App, offset: Int)
}
