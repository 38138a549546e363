package com.jalnonia.jp

/**
 * Figures out which pieces of text a long-press could mean.
 *
 * The selection gesture is character-exact, but the text you'd actually want to look up
 * rarely is: you grab 覚悟しろ when you meant 覚悟. So alongside the selection itself we
 * enumerate small substrings around it, on the same line, and rank them.
 *
 * Every returned [Slice] either is a dictionary word or a kanji found in KANJIDIC. Anything
 * else is dropped.
 *
 * Enumeration is purely positional. Turning a slice into a word is the segmenter's
 * problem, applied in [make].
 */
class Slices(private val dict: Dict, private val kanjidic: Kanjidic? = null) {

    data class Slice(
        val start: Int,
        val end: Int,
        val surface: String,        // text exactly as written
        val base: String,           // resolved lemma
        val entry: DictEntry?,      // word-only; null when this slice is a bare kanji
        val inflections: List<String>,
        val kanji: Kanjidic.Entry?,
    ) {
        val isWord get() = entry != null
    }

    private val segmenter = Segmenter(dict)

    fun enumerate(text: String, start: Int, end: Int, window: Int = DEFAULT_WINDOW): List<Slice> {
        // An inverted or out-of-range selection yields an empty list instead of a substring
        // exception.
        if (start < 0 || end > text.length || start > end) return emptyList()

        // The window is clipped to the selection's line; start 10 with window 4 gives lo 6 unless
        // a newline sits after index 6.
        val lo = (start - window).coerceAtLeast(lineStart(text, start))
        val hi = (end + window).coerceAtMost(lineEnd(text, end))

        val out = ArrayList<Slice>()
        val seen = HashSet<String>()

        fun add(s: Slice?) {
            // Duplicates are judged by surface and base, so the first slice with a given pair
            // wins.
            if (s != null && seen.add(key(s))) out += s
        }

        // The selection itself comes first when it resolves to anything.
        add(make(text, start, end))

        val rest = ArrayList<Slice>()
        val minLen = 1
        // Caps slice length; lo 6 and hi 20 give 14, which is cut to 10.
        val maxLen = (hi - lo).coerceAtMost(MAX_SLICE)

        for (len in maxLen downTo minLen) {
            for (s in lo..(hi - len)) {
                // Spans are half-open, so one ending exactly at start does not overlap the
                // selection.
                if (s + len <= start || s >= end) continue          // not touching the selection
                if (s == start && s + len == end) continue           // already in
                val slice = make(text, s, s + len)
                if (slice != null && seen.add(key(slice))) rest += slice
            }
        }

        // Longest first: 覚悟しろ is a stronger reading of your intent than しろ.
        rest.sortWith(compareByDescending<Slice> { it.end - it.start }.thenBy { it.start })
        out.addAll(rest)
        return out
    }

    /** Lemma + kanji lookup for one span, or null if there's nothing you'd want to see. */
    private fun make(text: String, from: Int, to: Int): Slice? {
        val surface = text.substring(from, to)
        if (surface.isBlank()) return null
        val r = segmenter.resolve(surface)
        // Only single-character spans are looked up in KANJIDIC.
        val k = if (to - from == 1 && kanjidic != null) kanjidic.lookup(surface[0]) else null
        if (r == null && k == null) return null
        return Slice(
            from, to, surface,
            base = r?.base ?: surface,
            entry = r?.entry,
            inflections = r?.chain ?: emptyList(),
            kanji = k,
        )
    }

    private fun key(s: Slice) = "${s.surface}|${s.base}"

    private fun lineStart(text: String, at: Int): Int {
        // Searching from at - 1 keeps a newline at at itself out of this line's start.
        val i = text.lastIndexOf('\n', (at - 1).coerceAtLeast(0))
        return if (i < 0) 0 else i + 1
    }

    private fun lineEnd(text: String, at: Int): Int {
        // end is exclusive, so a newline right after the selection ends the line there.
        val i = text.indexOf('\n', at)
        return if (i < 0) text.length else i
    }

    companion object {
        /** Characters either side of the selection we'll search. */
        const val DEFAULT_WINDOW = 4
        /** Longest slice we'll consider; also caps enumeration cost. */
        const val MAX_SLICE = 10
    }
}
