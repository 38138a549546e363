package com.jalnonia.local

/**
 * Direct-file library model: a book is a single .epub or .txt at the volume
 * root of a series folder — not a directory tree.
 */
object BookScanner {
    /**
     * Extensions are lowercase because file extensions are lowercased before matching.
     */
    enum class Format(val ext: String) { EPUB("epub"), TEXT("txt") }

    data class Candidate(val path: String, val format: Format, val size: Long)

    /** Hidden files (dot-prefixed or @-prefixed) are skipped. */
    fun scan(
        entries: List<SeriesScanner.Entry>,
        sizeOf: (String) -> Long = { 0L },
    ): List<Candidate> = entries
        .filter { !it.isDirectory && !it.path.substringAfterLast('/').let { n -> n.startsWith(".") || n.startsWith("@") } }
        .filter { it.path.count { c -> c == '/' } <= 1 }   // series/book.ext root only, no deeper
        .mapNotNull { e ->
            val ext = e.path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            // Files whose extension is neither epub nor txt, in any case, are dropped.
            val fmt = Format.values().firstOrNull { it.ext == ext } ?: return@mapNotNull null
            // Without a sizeOf, every size is 0.
            Candidate(e.path, fmt, sizeOf(e.path))
        }
        .sortedBy { it.path }
}
