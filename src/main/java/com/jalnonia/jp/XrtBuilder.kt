package com.jalnonia.jp

import java.text.Normalizer

/**
 * Builds XRT word lists for lines, text and SRT cues: for each token the surface, its reading,
 * furigana ruby placement, its inflection chain and its slot in a shared dictionary table.
 */
class XrtBuilder(
    private val analyzer: Analyzer,
    private val jitendex: Dict,
    private val series: SeriesDict? = null,
    private val kanjiReadings: Map<String, List<String>> = emptyMap(),
    base: Dict? = null,
) {
    // SRT cue input: start/end milliseconds + cleaned text (no index/timestamp lines).
    data class RawCue(val startMs: Long, val endMs: Long, val text: String)
    // Built cue: timing preserved verbatim + its XRT word list.
    data class Cue(val startMs: Long, val endMs: Long, val words: List<Word>)

    // The dictionary stack seen by the segmenter: series ▸ base (Jitendex when no base is given).
    private val dict = LayeredDict(series, base ?: jitendex)
    private val segmenter = Segmenter(dict)
    // term → dictionary-table index, assigned in first-use order.
    private val table = LinkedHashMap<String, Int>()
    private val entries = ArrayList<TableEntry>()

    // One table slot: the term it was looked up under (key prefix for the table), plus its entry.
    data class TableEntry(val term: String, val entry: DictEntry)

    // One display token. surface == "\n" marks a line break; space-only surfaces are gaps.
    // [furigana]: ruby runs positioned within the surface. [inflection]: the inflection chain
    // joined by "+" (empty = plain word). [subReadings]: per-token readings of a multi-token
    // segment (empty = single reading). [dictIndex]: this word's table slot (-1 = none).
    // [inflectionAfterDict]: set when the only tag is the potential form found by lookup.
    data class Word(
        val surface: String,
        val reading: String = "",
        val subReadings: List<String> = emptyList(),
        val inflection: String = "",
        val furigana: List<Furigana.Ruby> = emptyList(),
        val dictIndex: Int = -1,
        val inflectionAfterDict: Boolean = false,
    )

    // Looks the term up in Jitendex; failing that, retries with a potential-form ending mapped
    // back to its plain verb ending (POT_MAP, first match in order) and tags the hit "potential".
    private fun lookupWithDepotential(term: String): Triple<DictEntry, String, String>? {
        jitendex.lookup(term)?.let { return Triple(it, term, "") }
        for ((suffix, plain) in POT_MAP) {
            // The length check keeps a bare ending such as "れる" from being looked up as "る" alone.
            if (term.endsWith(suffix) && term.length > suffix.length) {
                val stem = term.dropLast(suffix.length) + plain
                // The first suffix whose stem is found wins, and the hit is keyed under the
                // rebuilt plain stem.
                jitendex.lookup(stem)?.let { return Triple(it, stem, "potential") }
            }
        }
        return null
    }

    // For entries with several readings, switch to the one that was actually heard, unless the
    // entry's primary reading already matches it.
    private fun heard(entry: DictEntry, readingKata: String): DictEntry {
        // With a single reading, or no heard reading, there is nothing to choose between.
        if (entry.readings.size <= 1 || readingKata.isEmpty()) return entry
        val h = Furigana.kataToHira(readingKata)
        if (Furigana.kataToHira(entry.reading) == h) return entry
        val i = entry.readings.indexOfFirst { Furigana.kataToHira(it.kana) == h }
        return if (i >= 0) entry.withReading(i) else entry
    }

    // Table slot for the key, appending a new entry on first use.
    private fun dictIndex(key: String, entry: DictEntry): Int =
        table.getOrPut(key) { entries.add(TableEntry(key.substringBefore('|'), entry)); entries.size - 1 }

    // The term table grows with every buildLine.
    fun tableEntries(): List<TableEntry> = entries

    fun buildLine(original: String): List<Word> {
        val out = ArrayList<Word>()
        // Segment the line with its spaces removed.
        val clean = original.replace(" ", "")
        var oi = 0
        // Map each segment back onto the spaced original: leading spaces become their own word,
        // spaces inside a segment stay part of its surface.
        for (seg in segmenter.analyze(analyzer.tokenize(clean))) {
            val gap = oi
            // The cursor persists across segments, so spaces before each segment become a separate
            // gap word.
            while (oi < original.length && original[oi] == ' ') oi++
            if (oi > gap) out.add(Word(original.substring(gap, oi)))
            val ws = oi
            var got = 0
            // Consume exactly seg.surface.length non-space characters, carrying any spaces between
            // them into the surface. With original "食べ る" and segment "食べる", the surface becomes
            // "食べ る".
            while (got < seg.surface.length && oi < original.length) {
                if (original[oi] == ' ') oi++ else { got++; oi++ }
            }
            val surface = original.substring(ws, oi)
            var f = seg.inflections.joinToString("+")
            var reading = seg.reading
            var ruby = rubyRuns(surface, seg.surface, reading)
            var dictIdx = -1
            var lateTags = false
            // A series dictionary hit (by surface, else by base) takes precedence.
            val sd = series?.lookup(seg.surface) ?: series?.lookup(seg.base)
            if (sd != null) {
                dictIdx = dictIndex(
                    (if (series?.lookup(seg.surface) != null) seg.surface else seg.base) + "|" + sd.reading,
                    sd
                )
                // Multi-character runs take the matching slice of the segment's own reading.
                if (ruby.isNotEmpty()) {
                    val kataAsHira = Furigana.kataToHira(seg.reading)
                    ruby = ruby.map {
                        if (it.count > 1) {
                            // The offset is found in the hiragana form but the slice is cut from
                            // seg.reading, so this relies on kataToHira keeping the length
                            // unchanged.
                            val idx = kataAsHira.indexOf(it.reading)
                            if (idx >= 0) it.copy(reading = seg.reading.substring(idx, idx + it.reading.length)) else it
                        } else it
                    }
                }
            } else {
                // The segment's own entry (unless it is an override), else Jitendex by base, then
                // by surface; as a last resort a longer surface loses a trailing で/に.
                val e = seg.entry?.takeUnless { it.override }
                var hit = e?.let { Triple(it, seg.base, "") }
                hit = hit ?: lookupWithDepotential(seg.base) ?: lookupWithDepotential(seg.surface)
                // Length over 2 guarantees at least two characters remain after dropping the
                // particle.
                if (hit == null && seg.surface.length > 2 && (seg.surface.last() == 'で' || seg.surface.last() == 'に')) {
                    hit = lookupWithDepotential(seg.surface.dropLast(1))
                }
                hit?.let { (e, tableKey, pot) ->
                    val entry = if (seg.subReadings.size <= 1) heard(e, seg.reading) else e
                    // The key carries the reading and seq, so one term heard with different
                    // readings or entries gets separate slots. dictIndex keeps only the part
                    // before the first '|' as the stored term.
                    dictIdx = dictIndex(tableKey + "|" + entry.reading + "|" + entry.seq, entry)
                    if (pot.isNotEmpty()) {
                        // A lone potential tag is marked late. Otherwise it is prefixed, so "past"
                        // becomes "potential+past".
                        if (f.isEmpty()) { f = pot; lateTags = true }
                        else f = pot + "+" + f
                    }
                    // A multi-token segment matched on its whole surface takes the dictionary's
                    // kana reading when it composes to furigana (or the surface has no kanji).
                    if (seg.subReadings.size > 1 && f.isEmpty() && tableKey == seg.surface) {
                        val mecab = Furigana.hiraToKata(entry.reading)
                        if (mecab.isNotEmpty() && mecab != reading && Furigana.isKana(mecab)) {
                            val ok = kanjiReadings.isEmpty() ||
                                Furigana.compute(seg.surface, mecab, kanjiReadings) != null ||
                                surface.none { it >= '\u3400' && it < '\ua000' }
                            if (ok) {
                                reading = mecab
                                ruby = rubyRuns(surface, seg.surface, reading)
                            }
                        }
                    }
                }
            }
            // Sub-readings are only kept for multi-token segments.
            val ds = if (seg.subReadings.size > 1) seg.subReadings else emptyList()
            out.add(Word(surface, reading, ds, f, ruby, dictIdx, lateTags))
        }
        return out
    }

    // Furigana runs for a token, or empty when there is no reading, no kanji readings or no
    // composition. Runs are computed on the clean token and re-positioned onto the spaced one.
    private fun rubyRuns(spaced: String, clean: String, readingKata: String): List<Furigana.Ruby> {
        if (readingKata.isEmpty() || kanjiReadings.isEmpty()) return emptyList()
        val r = Furigana.compute(clean, readingKata, kanjiReadings) ?: return emptyList()
        if (r.isEmpty() || spaced == clean) return r
        // Re-slice the Ruby runs onto the spaced token; no 1:1 char map → keep the runs as-is.
        val at = IntArray(clean.length)
        var ci = 0
        for (si in spaced.indices) if (spaced[si] != ' ') {
            // The guard stops writes past the end when the spaced token has more non-space
            // characters than the clean one. The count check below then rejects that case.
            if (ci < at.size) at[ci] = si
            ci++
        }
        // Without a one-to-one character map the indices cannot be translated, so the runs are
        // returned unshifted.
        if (ci != clean.length) return r
        return r.map {
            val first = at[it.index]
            // The clamp keeps a run that overhangs the clean token ending on its last character.
            val last = at[minOf(it.index + it.count - 1, clean.length - 1)]
            it.copy(index = first, count = last - first + 1)
        }
    }

    // Words for multi-line text; a "\n" word separates consecutive lines.
    fun buildText(text: String): List<Word> {
        val out = ArrayList<Word>()
        text.split("\n").forEachIndexed { i, line ->
            if (i > 0) out.add(Word("\n"))
            out.addAll(buildLine(line))
        }
        return out
    }

    // SRT file → timed XRT cues; timing is copied verbatim, text is built with buildText.
    fun buildSrt(srt: String): List<Cue> = parseSrt(srt).map { Cue(it.startMs, it.endMs, buildText(it.text)) }

    companion object {
        // Potential-form endings → plain verb endings, tried in this order.
        private val POT_MAP = linkedMapOf(
            "せる" to "す",
            "てる" to "つ",
            "える" to "う",
            "ける" to "く",
            "げる" to "ぐ",
            "ねる" to "ぬ",
            "べる" to "ぶ",
            "める" to "む",
            "れる" to "る",
        )
        private val TS = Regex("""(\d{2}):(\d{2}):(\d{2})[,.](\d{3})""")

        fun parseSrt(srt: String): List<RawCue> {
            val cues = ArrayList<RawCue>()
            // \r\n/\r → \n, so blocks split on blank lines; input without \r is used as-is.
            val body = if (srt.indexOf('\r') >= 0) srt.split("\r\n").joinToString("\n").split("\r").joinToString("\n") else srt
            // Each block needs an index line, a timing line and at least one text line; the text
            // is stripped of markup and NFKC-normalized, and empty text drops the cue.
            for (block in body.trim().split("\n\n")) {
                val lines = block.split("\n")
                // A block with fewer than three lines lacks an index, timing or text line and is
                // skipped.
                if (lines.size < 3) continue
                val ts = lines[1].split("-->")
                if (ts.size != 2) continue
                val text = Normalizer.normalize(SubtitleMarkup.strip(lines.drop(2).joinToString("\n").trim()), Normalizer.Form.NFKC)
                if (text.isNotEmpty()) cues.add(RawCue(parseTimestamp(ts[0]), parseTimestamp(ts[1]), text))
            }
            return cues
        }

        // "00:01:23,456" → millis. 0 when the trimmed text doesn't start with a timestamp.
        fun parseTimestamp(s: String): Long {
            val m = TS.find(s.trim()) ?: return 0
            // find() may match later in the string, so a match that does not begin at index 0 is
            // rejected.
            if (m.range.first != 0) return 0
            val (h, min, sec, ms) = m.destructured
            // For example, "00:01:23,456" gives 0 + 60000 + 23000 + 456 = 83456.
            return h.toLong() * 3_600_000 + min.toLong() * 60_000 + sec.toLong() * 1000 + ms.toLong()
        }
    }
}
