package com.jalnonia.jp

/**
 * Clean subtitle text before it reaches the tokenizer or the overlay.
 *
 * Drops ruby readings (<rt>, <rp>), HTML-style tags and ASS override blocks, then decodes
 * a few common HTML entities and trims the result.
 */
object SubtitleMarkup {

    private val RT = Regex("<rt\\b[^>]*>.*?</rt>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val RP = Regex("<rp\\b[^>]*>.*?</rp>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val TAG = Regex("</?[A-Za-z][^>]*>")
    /**
     * A backslash must follow the brace, so plain braced text survives.
     */
    private val ASS_OVERRIDE = Regex("\\{\\\\[^}]*\\}")   // {\an8} {\i1} {\pos(..)}
    /** "&amp;" comes last, so an escaped "&amp;lt;" stays the literal text "&lt;". */
    private val ENTITIES = mapOf(
        "&lt;" to "<", "&gt;" to ">",
        "&nbsp;" to " ", "&quot;" to "\"", "&#39;" to "'", "&amp;" to "&",
    )

    fun strip(text: String): String {
        // Text without any marker is returned as is, untrimmed.
        if ('<' !in text && '{' !in text && '&' !in text) return text
        // Ruby first: <rt> holds the reading, <rp> holds fallback parens for renderers
        // that don't support ruby. Both are wrong text to search against.
        var t = RT.replace(text, "")
        t = RP.replace(t, "")
        // This runs after ruby removal, and on other tags only the markup goes while inner text
        // stays.
        t = TAG.replace(t, "")
        t = ASS_OVERRIDE.replace(t, "")
        for ((k, v) in ENTITIES) if (k in t) t = t.replace(k, v)
        return t.trim()
    }

}
