/*
 * Computes ruby placement: which slices of a term get which part of its reading. compute() splits
 * the term into alternating runs of kana and non-kana characters. align() then walks those runs
 * recursively: each kana run must appear literally in the reading, and each other run tries
 * reading slices of increasing length, backtracking on failure. Every slice a run takes goes to
 * splitRun(), which tries to divide it per kanji using the given kanji readings plus rendaku and
 * sokuon variants. If that fails, one ruby covers the whole run.
 */
package com.jalnonia.jp

import com.jalnonia.jp.builder.Py

/**
 * Places a word's reading over its kanji: kana in the term anchor the alignment, and each kanji
 * run is split per kanji where the kanji readings fit, else it gets the run's whole reading.
 */
object Furigana {
    /** A ruby over term[index, index + count), in hiragana. */
    data class Ruby(val index: Int, val count: Int, val reading: String)

    fun kataToHira(s: String): String = Py.hira(s)

    fun hiraToKata(s: String): String {
        val a = s.toCharArray()
        /**
         * Hiragana U+3041..U+3096 map to the katakana 0x60 higher. For example, あ (U+3042) becomes
         * ア (U+30A2).
         */
        for (i in a.indices) if (a[i] in '\u3041'..'\u3096') a[i] = a[i] + 0x60
        return String(a)
    }

    private fun kanaChar(c: Char) = c in '\u3041'..'\u309F' || c in '\u30A0'..'\u30FF' || c == 'ー'
    fun isKana(s: String): Boolean = s.isNotEmpty() && s.all { kanaChar(it) }
    /**
     * Any surrogate counts as a kanji, so characters outside the BMP are treated as kanji.
     */
    private fun isKanji(c: Char) = c in '\u3400'..'\u9FFF' || c in '\uF900'..'\uFAFF' || c == '々' || Character.isSurrogate(c)

    /**
     * Rubies for [term] read as [reading] (kana of either script). Null when the reading does not
     * fit the term's kana; empty when the term has no kanji.
     */
    fun compute(term: String, reading: String, kanjiReadings: Map<String, List<String>>): List<Ruby>? {
        // A term with no kanji needs no ruby, so the result is an empty list rather than null.
        if (term.none { isKanji(it) }) return emptyList()
        val r = kataToHira(reading)
        if (r.isEmpty()) return null
        // runs of kana (anchors) and of everything else (to be read)
        val runs = ArrayList<Pair<Int, Int>>()   // start, end
        // Splits the term into maximal runs of kana and of non-kana characters. For example, 食べ物
        // gives [0,1) 食, [1,2) べ, [2,3) 物.
        var i = 0
        while (i < term.length) {
            val k = kanaChar(term[i]); var j = i + 1
            while (j < term.length && kanaChar(term[j]) == k) j++
            runs += i to j; i = j
        }
        // The term is compared in hiragana, so katakana in the term can anchor a hiragana reading.
        val h = kataToHira(term)
        val out = ArrayList<Ruby>()
        return if (align(term, h, runs, 0, r, 0, kanjiReadings, out)) out else null
    }

    private fun align(term: String, h: String, runs: List<Pair<Int, Int>>, ri: Int, r: String, rp: Int,
                      kr: Map<String, List<String>>, out: MutableList<Ruby>): Boolean {
        // Succeeds only when the runs and the reading are used up together.
        if (ri == runs.size) return rp == r.length
        val (s, e) = runs[ri]
        // A kana run must appear in the reading exactly at rp. Otherwise this path fails.
        if (kanaChar(term[s])) {
            val anchor = h.substring(s, e)
            return r.startsWith(anchor, rp) && align(term, h, runs, ri + 1, r, rp + anchor.length, kr, out)
        }
        // a run to read: try every length, the last run takes the rest
        val last = ri == runs.size - 1
        // Shorter slices are tried first. For example, 食べ物 read as たべもの: 食 takes た, べ matches the
        // anchor, and the last run 物 takes もの.
        val lengths = if (last) listOf(r.length - rp) else (1..(r.length - rp)).toList()
        for (len in lengths) {
            // The last run gets length 0 when the reading is already used up. That path fails
            // rather than producing an empty ruby.
            if (len < 1) continue
            val part = r.substring(rp, rp + len)
            // On backtracking, the rubies this attempt added are removed.
            val mark = out.size
            out.addAll(splitRun(term, s, e, part, kr))
            if (align(term, h, runs, ri + 1, r, rp + len, kr, out)) return true
            while (out.size > mark) out.removeAt(out.size - 1)
        }
        return false
    }

    /** Per-kanji rubies of term[s, e) read as [part] when every kanji fits, else one ruby. */
    private fun splitRun(term: String, s: Int, e: Int, part: String, kr: Map<String, List<String>>): List<Ruby> {
        if (e - s > 1 && kr.isNotEmpty()) {
            val chars = ArrayList<Pair<Int, Int>>()
            var i = s
            // Characters are stepped by code point, so a surrogate pair counts as one kanji.
            while (i < e) { val n = Character.charCount(term.codePointAt(i)); chars += i to n; i += n }
            // Checked again because a run of two chars may hold a single code point.
            if (chars.size > 1) split(term, chars, 0, part, 0, kr, ArrayList())?.let { return it }
        }
        return listOf(Ruby(s, e - s, part))
    }

    private fun split(term: String, chars: List<Pair<Int, Int>>, ci: Int, part: String, pp: Int,
                      kr: Map<String, List<String>>, acc: ArrayList<Ruby>): List<Ruby>? {
        // A copy is returned because acc keeps changing while the search backtracks.
        if (ci == chars.size) return if (pp == part.length) ArrayList(acc) else null
        val (at, n) = chars[ci]
        var ch = term.substring(at, at + n)
        // The repetition mark 々 takes the readings of the kanji before it.
        if (ch == "々" && ci > 0) ch = term.substring(chars[ci - 1].first, chars[ci - 1].first + chars[ci - 1].second)
        val cands = LinkedHashSet<String>()
        // Rendaku is allowed only for a kanji that is not first, and sokuon only for one that is
        // not last.
        for (rd in kr[ch].orEmpty()) cands.addAll(variants(kataToHira(rd), ci > 0, ci < chars.size - 1))
        // Longer readings are tried first, so a longer match is chosen over a shorter one.
        for (c in cands.sortedByDescending { it.length }) {
            if (c.isEmpty() || !part.startsWith(c, pp)) continue
            // The last kanji must use up the rest of the reading.
            if (ci == chars.size - 1 && pp + c.length != part.length) continue
            acc += Ruby(at, n, c)
            split(term, chars, ci + 1, part, pp + c.length, kr, acc)?.let { return it }
            acc.removeAt(acc.size - 1)
        }
        return null
    }

    /**
     * Position i in PLAIN corresponds to position i in VOICED. The は row appears twice, so ひ maps
     * to both び and ぴ.
     */
    private const val PLAIN = "かきくけこさしすせそたちつてとはひふへほはひふへほ"
    private const val VOICED = "がぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ"

    /** A kanji reading with its rendaku (not first) and sokuon (not last) variants. */
    private fun variants(rd: String, notFirst: Boolean, notLast: Boolean): List<String> {
        val out = arrayListOf(rd)
        if (rd.isEmpty()) return out
        if (notFirst) {
            var i = PLAIN.indexOf(rd[0])
            // Follows every occurrence of the first character in PLAIN, which yields both voiced
            // forms for the は row.
            while (i >= 0) { out += VOICED[i] + rd.substring(1); i = PLAIN.indexOf(rd[0], i + 1) }
        }
        // Applies to the voiced variants too. For example, がく becomes がっ, which lets 学校 split as
        // がっ + こう.
        if (notLast && rd.length > 1 && rd.last() in "つくちき") out.addAll(out.map { it.dropLast(1) + "っ" })
        return out
    }
}
