/*
 * Supplies a book's metadata and its chapters by index. close does nothing unless it is
 * overridden.
 */
package com.jalnonia.book

interface BookSource {
    val meta: BookMeta
    fun chapterTitle(index: Int): String
    fun chapter(index: Int): Chapter
    fun close() {}
}
