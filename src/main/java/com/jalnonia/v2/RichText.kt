package com.jalnonia.v2

/** Rich-text line layout: greedy word-wrap that understands newlines and
 *  simple html-like tags, drawn to the canvas at any size.
 *  Supported tags (case-insensitive): <u>…</u> (underline), <br> (line break);
 *  other tags of the form name or /name are stripped. */
object RichText {

    class Parsed(val text: String, val underlines: List<IntRange>)

    /** One wrapped line as an index span into [Parsed.text] (end exclusive). */
    class Line(val start: Int, val end: Int)

    fun parse(src: String): Parsed {
        val sb = StringBuilder()
        val ul = ArrayList<IntRange>()
        var uStart = -1
        var i = 0
        while (i < src.length) {
            val c = src[i]
            if (c == '<') {
                val gt = src.indexOf('>', i)
                if (gt > i) {
                    val tag = src.substring(i + 1, gt).trim().lowercase()
                    when {
                        // A second <u> before </u> restarts the span, dropping the earlier start.
                        tag == "u" -> { uStart = sb.length; i = gt + 1; continue }
                        tag == "/u" -> {
                            // Empty spans are not recorded.
                            if (uStart >= 0 && sb.length > uStart) ul.add(uStart until sb.length)
                            uStart = -1; i = gt + 1; continue
                        }
                        tag == "br" || tag == "br/" || tag == "br /" -> { sb.append('\n'); i = gt + 1; continue }
                        // Any other tag, or a '<' with no later '>', stays as literal text.
                        tag.matches(Regex("/?[a-z][a-z0-9]*.*")) -> { i = gt + 1; continue } // unknown tag: strip
                    }
                }
            }
            sb.append(c); i++
        }
        /**
         * An unclosed <u> underlines to the end of the text.
         */
        if (uStart >= 0 && sb.length > uStart) ul.add(uStart until sb.length)
        return Parsed(sb.toString(), ul)
    }

    /** Greedy word-wrap into explicit lines; honours '\n'. Measures with
     *  [RC.measureText], so wrapping follows the given size. */
    fun layout(rc: RC, p: Parsed, size: Int, maxW: Float): List<Line> {
        val lines = ArrayList<Line>()
        val t = p.text
        var start = 0
        var lastSpace = -1
        var i = 0
        while (i < t.length) {
            val c = t[i]
            if (c == '\n') { lines.add(Line(start, i)); start = i + 1; lastSpace = -1; i++; continue }
            if (c == ' ') lastSpace = i
            val w = rc.measureText(t.substring(start, i + 1), size)
            // Requiring i > start keeps at least one char per line, so a glyph wider than maxW
            // still advances.
            if (w > maxW && i > start) {
                // Break at the last space only if it lies fewer than 16 chars back; otherwise
                // split the word at i. E.g. space at 10, overflow at 30: hard break at 30.
                val brk = if (lastSpace > start && i - lastSpace < 16) lastSpace else i
                lines.add(Line(start, brk))
                // A space break consumes the space, so the next line does not start with it.
                start = if (brk == lastSpace) brk + 1 else brk
                lastSpace = -1; i = start; continue
            }
            i++
        }
        // start never exceeds the length, so at least one line is returned; empty text or a
        // trailing newline gives an empty final line.
        if (start <= t.length) lines.add(Line(start, t.length))
        return lines
    }

    /** Draw the laid-out lines; returns the y just past the last line. */
    fun draw(rc: RC, p: Parsed, lines: List<Line>, x: Float, yTop: Float,
             size: Int, r: Float, g: Float, b: Float, lineGap: Float = 1.25f): Float {
        val lh = rc.textHeight(size) * lineGap
        val asc = rc.textAscent(size)
        var y = yTop
        for (ln in lines) {
            val txt = p.text.substring(ln.start, ln.end)
            val baseline = y + asc
            if (txt.isNotEmpty()) rc.text(txt, x, baseline, size, r, g, b)
            // underlines: draw under each parsed span intersecting this line
            for (u in p.underlines) {
                val a = maxOf(u.first, ln.start)
                // IntRange.last is inclusive; +1 makes it exclusive like Line.end.
                val e = minOf(u.last + 1, ln.end)
                if (e > a) {
                    val x0 = x + rc.measureText(p.text.substring(ln.start, a), size)
                    val x1 = x + rc.measureText(p.text.substring(ln.start, e), size)
                    rc.solid(x0, baseline + rc.dp(2f), x1 - x0, rc.dp(1.5f), r, g, b)
                }
            }
            y += lh
        }
        return y
    }

    /**
     * Matches the advance in draw: 3 lines at textHeight 20 and gap 1.25 give 75.
     */
    fun height(rc: RC, lines: List<Line>, size: Int, lineGap: Float = 1.25f): Float =
        lines.size * rc.textHeight(size) * lineGap
}
