/*
 * Builds a JSON text that maps each kanji to the hiragana readings found in the Kuromoji IPADIC
 * token dictionary. build scans dictionary entries by id and records the readings of single-kanji
 * words. For words that mix kanji and kana, it aligns the reading against the kana to pull out the
 * readings of single kanji. It also collects two-kanji compounds, and a second pass splits their
 * readings using readings that the first pass already found for one of the two kanji. The output
 * is ordered by code point and each reading is escaped with jsonEscape.
 */
package com.jalnonia.jp.builder

import com.atilika.kuromoji.dict.TokenInfoDictionary
import com.atilika.kuromoji.ipadic.Tokenizer
import com.atilika.kuromoji.util.SimpleResourceResolver

object KanjiReadingsBuilder {

    /** Orders strings by code point; on a common prefix the shorter string comes first. */
    private val CODE_POINT_ORDER = Comparator<String> { a, b ->
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return@Comparator ca.compareTo(cb)
            // Advancing by charCount keeps a surrogate pair together as one code point, so kanji
            // outside the basic plane compare by their full value.
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        (a.length - i).compareTo(b.length - j)
    }

    fun build(): String {
        val dict = TokenInfoDictionary.newInstance(SimpleResourceResolver(Tokenizer::class.java))
        val readings = HashMap<Int, MutableSet<String>>()
        val compounds = ArrayList<Pair<IntArray, String>>() // kanji code points to hiragana reading

        var id = 0
        while (true) {
            // Ids are probed upward from 0, and the first id whose lookup throws a
            // RuntimeException ends the whole scan.
            val f = try { dict.getAllFeaturesArray(id++) } catch (e: RuntimeException) { break }
            // Indices 6 and 7 are read below as base form and reading, so shorter feature arrays
            // are skipped.
            if (f.size < 8) continue
            val base = f[6]
            val reading = f[7]
            if (reading.isEmpty() || reading == "*") continue
            // The reading is turned into hiragana so that kana anchors from the base form can be
            // compared with it code point by code point.
            val r = reading.kataToHira()
            val kcps = base.codePoints().toArray()
            val isProper = (f[0] == "\u540D\u8A5E" && f[1] == "\u56FA\u6709\u540D\u8A5E")

            if (kcps.size == 1 && kcps[0].isKanji()) {
                readings.getOrPut(kcps[0]) { mutableSetOf() }.add(r)
            } else if (!isProper && kcps.size == 2 &&
                kcps[0].isKanji() && kcps[1].isKanji()) {
                // Compounds wait for the second pass, which needs readings of single kanji that
                // are not known until the scan ends.
                compounds.add(kcps to r)
            }
            // Words mixing kanji and kana: align the reading against the kana anchors
            // and assign the reading in between to single kanji.
            if (!kcps.any { it.isKanji() }) continue
            // Alignment needs at least one kanji to assign and one kana to anchor on.
            if (!kcps.any { it.isKana() }) continue
            val rcps = r.codePoints().toArray()
            var ki = 0
            var ri = 0
            var ok = true
            val segReadings = ArrayList<Pair<Int, String>>() // kanji to reading
            // Example: base 食べる with reading たべる. The group 食 is followed by べ, which is first
            // found at reading index 1, so 食 gets た; then べ and る match in turn.
            while (ki < kcps.size && ri < rcps.size) {
                val cp = kcps[ki]
                if (cp.isKana()) {
                    // kana anchor must match; a mismatch means we misaligned -> skip word
                    if (rcps[ri] == cp.kataToHira()) { ki++; ri++ }
                    else { ok = false; break }
                    continue
                }
                // Characters that are neither kana nor kanji consume exactly one reading code
                // point.
                if (!cp.isKanji()) { ki++; ri++; continue }
                val start = ki
                // Consecutive kanji are consumed as one group; only a group of length one receives
                // a reading.
                while (ki < kcps.size && kcps[ki].isKanji()) ki++
                // a kanji group followed by kana reads up to the first match of that kana
                if (ki < kcps.size && kcps[ki].isKana()) {
                    val anchor = kcps[ki].kataToHira()
                    // The kanji read at least one kana, so the anchor is looked for after it.
                    var j = ri + 1
                    // The earliest match of the anchor after ri ends the kanji segment.
                    while (j < rcps.size && rcps[j] != anchor) j++
                    if (j < rcps.size) {
                        // single-kanji segment
                        if (ki - start == 1 && j > ri) segReadings += kcps[start] to String(rcps, ri, j - ri)
                        ri = j
                    } else {
                        // anchor never appears -> misaligned -> skip
                        ok = false; break
                    }
                } else {
                    // trailing kanji with no closing kana, assign remainder (single kanji only)
                    if (ki - start == 1 && rcps.size > ri) {
                        segReadings += kcps[start] to String(rcps, ri, rcps.size - ri)
                    }
                    // Uses up the rest of the reading, which ends the loop.
                    ri = rcps.size
                }
            }
            // Segments are kept only when the whole word aligned, so a misaligned word adds
            // nothing.
            if (ok) segReadings.forEach { (k, rd) -> readings.getOrPut(k) { mutableSetOf() }.add(rd) }
        }

        // derive readings for one kanji of a two-kanji compound from the other's known readings
        val known = readings.mapValues { HashSet(it.value) }
        for ((kcps, r) in compounds) {
            val a = kcps[0]; val b = kcps[1]
            // prefix
            val ra = known[a] ?: emptySet()
            val rcps = r.codePoints().toArray()
            for (knownReading in ra) {
                val knownLen = knownReading.codePointCount(0, knownReading.length)
                // Known readings shorter than two kana are ignored.
                if (knownLen < 2) continue
                if (r.startsWith(knownReading) && rcps.size > knownLen) {
                    val suffix = String(rcps, knownLen, rcps.size - knownLen)
                    // Example: a four-kana compound reading that starts with a known two-kana
                    // reading of the first kanji gives its last two kana to the second kanji.
                    // Remainders longer than three kana are dropped.
                    if (rcps.size - knownLen <= 3) readings.getOrPut(b) { mutableSetOf() }.add(suffix)
                }
            }
            // suffix
            val rb = known[b] ?: emptySet()
            for (knownReading in rb) {
                val knownLen = knownReading.codePointCount(0, knownReading.length)
                if (knownLen < 2) continue
                if (r.endsWith(knownReading) && rcps.size > knownLen) {
                    val prefix = String(rcps, 0, rcps.size - knownLen)
                    if (rcps.size - knownLen <= 3) readings.getOrPut(a) { mutableSetOf() }.add(prefix)
                }
            }
        }

        // JSON object: kanji -> sorted list of readings
        return buildString {
            append("{")
            var first = true
            // Kanji keys are written in ascending code point order.
            for (cp in readings.keys.sorted()) {
                append(if (first) "\n " else ",\n ")
                first = false
                append('"').appendCodePoint(cp).append("\": [")
                var f = true
                for (r in readings.getValue(cp).sortedWith(CODE_POINT_ORDER)) {
                    append(if (f) "\n  " else ",\n  ")
                    f = false
                    append('"').append(jsonEscape(r)).append('"')
                }
                append("\n ]")
            }
            // An empty map produces "{}".
            append(if (first) "}" else "\n}")
        }
    }

    private fun jsonEscape(s: String): String = buildString {
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c == '\b' -> append("\\b")
                c == '\u000C' -> append("\\f")
                c.code < 0x20 -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
        }
    }

    private fun Int.isKanji() = this in 0x4E00..0x9FFF || this in 0x3400..0x4DBF || this in 0xF900..0xFAFF || this in 0x20000..0x2A6DF
    private fun Int.isKana() = this in 0x3040..0x309F || this in 0x30A0..0x30FF
    /**
     * Shifts katakana in 0x30A1..0x30F6 down by 0x60 onto hiragana; any other code point is
     * returned unchanged.
     */
    private fun Int.kataToHira() = if (this in 0x30A1..0x30F6) this - 0x60 else this
    private fun String.kataToHira() = codePoints().map { it.kataToHira() }.toArray().let { String(it, 0, codePointCount(0, length)) }
}
