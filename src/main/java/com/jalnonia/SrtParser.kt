/*
 * Parses SubRip text by stripping the BOM and unifying line endings, then splitting on blank
 * lines. Each block's timing line becomes a Cue with millisecond bounds, and the lines after it
 * become the text.
 */
package com.jalnonia

/**
 * SubRip parser for the player's subtitle lines. Blocks are separated by blank lines; CRLF and
 * `,`/`.` millisecond separators are accepted, and line breaks inside a cue are kept.
 */
object SrtParser {
    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    private val TIMING = Regex("""(\d+):(\d{2}):(\d{2})[,.](\d{1,3})\s*-->\s*(\d+):(\d{2}):(\d{2})[,.](\d{1,3})""")

    /** Cues sorted by start; blocks without a timing line or text are skipped. */
    fun parse(srt: String): List<Cue> {
        val cues = ArrayList<Cue>()
        val body = srt.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        /**
         * A line holding only spaces or tabs also counts as a separator.
         */
        for (block in body.split(Regex("\n[ \t]*\n"))) {
            val lines = block.trim('\n').split('\n')
            // The index line is optional: the timing line may come first.
            val ti = lines.indexOfFirst { TIMING.containsMatchIn(it) }
            // The timing line must be the first or second line of its block, so a block whose
            // first match comes after two text lines is dropped.
            if (ti < 0 || ti > 1) continue
            val m = TIMING.find(lines[ti])!!.groupValues
            val text = lines.drop(ti + 1).joinToString("\n").trim()
            if (text.isEmpty()) continue
            cues += Cue(ms(m[1], m[2], m[3], m[4]), ms(m[5], m[6], m[7], m[8]), text)
        }
        /**
         * sortedBy is stable, so cues with equal starts keep their file order.
         */
        return cues.sortedBy { it.startMs }
    }

    /** "1", "23" or "456" as the fraction give 100, 230 and 456 ms. */
    private fun ms(h: String, m: String, s: String, frac: String): Long =
        h.toLong() * 3_600_000 + m.toLong() * 60_000 + s.toLong() * 1000 + frac.padEnd(3, '0').toLong()
}
