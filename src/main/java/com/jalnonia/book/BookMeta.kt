/*
 * Holds a book's descriptive metadata. Title, author, language, chapter count and the vertical
 * flag are required, and every publishing field defaults to an empty string.
 */
package com.jalnonia.book

data class BookMeta(
    val title: String,
    val author: String,
    val language: String,
    val chapterCount: Int,
    /** 縦書きが既定か（日本語の縦書き本など）。 */
    val vertical: Boolean,
    val publisher: String = "",
    /** 発行日（配信日）。 */
    val date: String = "",
    val description: String = "",
    /** 識別子（ISBN など）。 */
    val identifier: String = "",
    /** 版（“Second Edition” など）。 */
    val edition: String = "",
    /** 初版発行日（日付は発行日と別）。 */
    val firstPublished: String = "",
)
