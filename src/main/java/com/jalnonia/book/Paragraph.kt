/*
 * Holds one paragraph's text, with ruby spans indexed into that text.
 */
package com.jalnonia.book

/** 1段落 — 本文の最小描画単位。 */
data class Paragraph(
    val text: String,
    val ruby: List<Ruby> = emptyList(),
) {
    val isBlank: Boolean get() = text.isBlank()
}
