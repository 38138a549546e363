package com.jalnonia.jp

/**
 * Caption de-noise for the transcript views.
 *
 * Japanese captions often contain bracketed non-dialogue annotations:
 * sound effects `（風の音）（笑）`, speaker ids `（田中）`, music markers `♪`,
 * and caption marks. Whole `（…）` groups are removed, caption marks and stray
 * brackets are stripped, and whatever text remains is kept. A line that
 * reduces to nothing is dropped.
 */
object CaptionClean {
    // A half- or full-width parenthesised group with no nested parens inside.
    private val parenGroup = Regex("[（(][^（）()]*[）)]")
    private val captionMark = Regex("[➡☎]")
    // Unpaired bracket leftovers after group removal.
    private val strayBracket = Regex("[（）()]")
    /**
     * Regex escape text, not literal characters; it is spliced into two character classes, so it
     * must stay valid inside `[...]`.
     */
    private const val INVISIBLE = "\\u00AD\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF"
    private val invisible = Regex("[$INVISIBLE]")  // soft-hyphen/zero-width/bidi
    // Horizontal whitespace only (not \s), so line breaks are never collapsed.
    private val multiSpace = Regex("[ \\u3000]{2,}")
    // A line made only of music notes, tildes, whitespace and invisibles.
    private val musicOnly = Regex("^[♬♪～〜\\s$INVISIBLE]+$")

    /** Strip non-dialogue brackets, invisibles and caption marks from one caption line. */
    fun line(text: String): String {
        var t = text
        var prev: String
        // Remove innermost groups repeatedly until stable, so nested groups are removed entirely.
        do {
            prev = t
            // One pass removes only innermost groups: `（a（b）c）` becomes `（ac）`, and the next pass
            // removes that.
            t = t.replace(parenGroup, "")
        } while (t != prev)
        t = t.replace(invisible, "")
        t = t.replace(captionMark, "")
        // Must run after the group loop, or a whole group's brackets would vanish here and its
        // inner text would survive as dialogue.
        t = t.replace(strayBracket, "")
        // Collapse any gap left where something was stripped.
        t = t.replace(multiSpace, " ").trim()
        if (musicOnly.matches(t)) return ""
        return t
    }

    /**
     * Clean every cue of an SRT subtitle file, preserving timing lines.
     * Empty cues are dropped and the remaining cues are renumbered
     * sequentially. Line breaks inside a cue are preserved (CRLF normalized to LF).
     */
    fun srt(content: String): String {
        // Runs of more than two line breaks give blocks that are empty after trimming; they are
        // skipped below.
        val blocks = content.replace("\r\n", "\n").trim().split("\n\n")
        val out = StringBuilder(content.length)
        var n = 0
        for (block in blocks) {
            val lines = block.trim().split("\n")
            if (lines.isEmpty() || lines[0].isEmpty()) continue
            // The timing line is either the first or the second line of the block.
            val tIdx = lines.take(2).indexOfFirst { it.contains("-->") }
            if (tIdx < 0) continue                    // not a timed cue — skip
            // Remove paren groups across the whole cue body first (they may span lines),
            // then clean each line and drop the empty ones.
            var body = lines.drop(tIdx + 1).joinToString("\n")
            var prevBody: String
            do {
                prevBody = body
                // `[^（）()]` also matches line breaks, so a group opened on one line and closed on
                // a later one is removed here.
                body = body.replace(parenGroup, "")
            } while (body != prevBody)
            val textLines = body.split("\n")
                .map { line(it) }.filter { it.isNotEmpty() }
            if (textLines.isEmpty()) continue
            // Numbering counts only the kept cues; the source index line is discarded.
            n++
            out.append(n).append('\n')
                .append(lines[tIdx]).append('\n')
            for (t in textLines) out.append(t).append('\n')
            out.append('\n')
        }
        return out.toString()
    }
}
