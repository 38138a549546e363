/*
 * Parses kanji.tsv rows into Entry values and looks them up by a single char.
 */
package com.jalnonia.jp

/** The kanji catalogue parsed from kanji.tsv (KanjidicBuilder): one row per kanji. */
class Kanjidic private constructor(private val byChar: Map<Char, Entry>) {
    /** jlpt is the old 1-4 scale; 0 means unknown, as for strokes, grade and freq. */
    data class Entry(
        val literal: String, val on: List<String>, val kun: List<String>, val meanings: List<String>,
        val strokes: Int, val grade: Int, val jlpt: Int, val freq: Int,
    )

    fun lookup(c: Char): Entry? = byChar[c]

    companion object {
        fun parse(text: String): Kanjidic {
            val out = HashMap<Char, Entry>()
            for (line in text.lineSequence()) {
                val p = line.split('\t')
                // Rows with fewer than 8 columns are skipped. Literals that are not exactly one
                // char are also skipped, including characters outside the BMP.
                if (p.size < 8 || p[0].length != 1) continue
                fun list(s: String, sep: Char) = s.split(sep).filter { it.isNotEmpty() }
                // Accepts both "12" and "12.0". Anything unparsable becomes 0.
                fun num(s: String) = s.toIntOrNull() ?: s.toDoubleOrNull()?.toInt() ?: 0
                // The columns are literal, on readings (comma-separated), kun readings
                // (comma-separated), meanings (semicolon-separated), strokes, grade, jlpt and
                // freq. A later row with the same literal replaces an earlier one.
                out[p[0][0]] = Entry(p[0], list(p[1], ','), list(p[2], ','), list(p[3], ';'),
                    num(p[4]), num(p[5]), num(p[6]), num(p[7]))
            }
            return Kanjidic(out)
        }
    }
}
