package com.jalnonia.jp

/**
 * Line-wrapping engine for the JP caption view, independent of any Android View.
 * Character widths are supplied by the caller.
 *
 * Breaks are never placed strictly inside a span from `spanRanges`, and kinsoku rules
 * keep closing punctuation / small kana from starting a line and opening brackets from ending one.
 */
object CueWrap {

    /** One display line: its text and its start offset in the display text. */
    data class DisplayLine(val text: String, val start: Int)

    /** Each displayed char's index in the original display text, in display order. */
    fun charIndices(lines: List<DisplayLine>): List<Int> =
        lines.flatMap { ln -> List(ln.text.length) { ln.start + it } }

    /** A break before line[p] is allowed if the position is breakable and neither side violates kinsoku. */
    private fun canBreakAt(line: String, p: Int, lineOffset: Int, breakable: (Int) -> Boolean): Boolean {
        if (!breakable(lineOffset + p)) return false
        // `p` is at least 1 here, so `p - 1` is in range; `breakable` takes the absolute position.
        val ch = line[p]; val prev = line[p - 1]
        return !NO_START.contains(ch) && !NO_END.contains(prev)
    }

    /** Build display lines from the cue text, preserving source `\n`, then — when wrapping —
     *  re-flow each raw line to fit `maxW`. `spanRanges` are `[start,end)` spans; a position strictly
     *  inside a span is not a break candidate. `charW` gives each char's advance. */
    fun buildDisplayLines(
        displayText: String, wrap: Boolean, maxW: Float, spanRanges: List<Pair<Int, Int>>, charW: (Char) -> Float,
    ): List<DisplayLine> {
        val out = ArrayList<DisplayLine>()
        // A position is a break candidate iff it is not strictly inside any span.
        val breakable: (Int) -> Boolean = if (!wrap || spanRanges.isEmpty()) {
            { _ -> true }
        } else {
            val ok = BooleanArray(displayText.length + 1) { true }
            // Only interior positions are blocked: span (2,5) blocks breaks at 3 and 4, while 2
            // and 5 stay breakable.
            for ((st, en) in spanRanges) for (q in (st + 1) until en) {
                if (q <= displayText.length) ok[q] = false
            }
            { q -> q < 0 || q > displayText.length || ok[q] }
        }
        var lineStart = 0
        while (true) {
            // A trailing `\n` yields a final empty line, and empty text yields one empty line.
            val nl = displayText.indexOf('\n', lineStart)
            val lineEnd = if (nl >= 0) nl else displayText.length
            val line = displayText.substring(lineStart, lineEnd)
            if (!wrap) {
                out.add(DisplayLine(line, lineStart))
            } else {
                wrapRawLine(line, lineStart, maxW, breakable, charW, out)
            }
            if (nl < 0) break
            lineStart = nl + 1
        }
        return out
    }

    /** Greedy wrap of ONE raw line into display lines using char advances + break candidates. */
    private fun wrapRawLine(
        line: String, offset: Int, maxW: Float,
        breakable: (Int) -> Boolean,
        charW: (Char) -> Float, out: MutableList<DisplayLine>,
    ) {
        if (line.isEmpty()) { out.add(DisplayLine(line, offset)); return }
        var start = 0
        while (start < line.length) {
            var w = 0f; var i = start; var lastBreak = -1
            while (i < line.length) {
                val cw = charW(line[i])
                // The `i > start` guard puts at least one char on each line even when it is wider
                // than `maxW`, so the outer loop always advances.
                if (w + cw > maxW && i > start) break
                w += cw; i++
                if (i < line.length && canBreakAt(line, i, offset, breakable)) lastBreak = i
            }
            if (i >= line.length) { out.add(DisplayLine(line.substring(start), offset + start)); return }
            // Overflow at char i. With a break candidate, cut there; otherwise cut at i,
            // moved back so no kinsoku char starts or ends a line.
            var cut = if (lastBreak > start) lastBreak else -1
            if (cut < 0) {
                cut = i
                // Stopping at `start + 1` keeps at least one char per line; if no earlier cut
                // satisfies kinsoku, the line is cut after one char.
                while (cut > start + 1 && (NO_START.contains(line[cut]) || NO_END.contains(line[cut - 1]))) cut--
            }
            out.add(DisplayLine(line.substring(start, cut).trimEnd(' '), offset + start))
            start = cut
            // Skipped leading spaces and trimmed trailing spaces belong to no display line, so
            // `charIndices` has no entry for them.
            while (start < line.length && line[start] == ' ') start++
        }
    }

    // Kinsoku: chars that may not start a line (closing brackets, closing/prolonging punct, small kana)
    // and chars that may not end a line (opening brackets).
    private const val NO_START = "。、．，！？…‥：；ー〜～・）」』】〉》〕｝ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮ!?.,:;)]}~"
    private const val NO_END = "（「『【〈《〔｛([{"
}
