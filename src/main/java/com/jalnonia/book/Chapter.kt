/*
 * Groups one chapter's paragraphs. charCount adds up the text lengths again on every read.
 */
package com.jalnonia.book

/** 1 章。 */
data class Chapter(
    val index: Int,
    val title: String,
    val paragraphs: List<Paragraph>,
) {
    val charCount: Int get() = paragraphs.sumOf { it.text.length }
}
