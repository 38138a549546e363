/*
 * Turns Japanese text into strings for cards and screens: Anki furigana with each reading in
 * brackets after its kanji, kana in either script, and Hepburn romaji. The furigana builders take
 * ruby spans or analysed words and convert every reading to hiragana, and buildFuriganaSentence
 * calls buildFuriganaReading for each word first. toRomaji also converts to hiragana first, so one
 * hiragana table covers katakana too.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.jp.Furigana

/** Reading strings for cards and display: Anki furigana (`漢字[かんじ]`), kana scripts, romaji. */
object ReadingUtils {

    fun kata2hira(s: String): String = Furigana.kataToHira(s)

    fun hira2kata(s: String): String = Furigana.hiraToKata(s)

    /**
     * True when any char lies in one of the two ideograph ranges or is 々; kana, Latin and an empty
     * string give false.
     */
    private fun hasKanji(s: String) = s.any { it in '\u3400'..'\u9FFF' || it in '\uF900'..'\uFAFF' || it == '々' }

    /** The term in Anki furigana form from its ruby spans; "" when there are no spans. */
    fun buildFuriganaReading(term: String, furigana: List<OrosApi.FuriganaSpan>): String {
        // Spans that reach outside the term are dropped, and sorting lets the loop walk left to
        // right. For example, 日本語 with (0,2,ニホン) and (2,1,ゴ) gives 日本[にほん] 語[ご].
        val spans = furigana.filter { it.charIdx >= 0 && it.charCount > 0 && it.charIdx + it.charCount <= term.length }
            .sortedBy { it.charIdx }
        if (spans.isEmpty()) return ""
        val sb = StringBuilder()
        var at = 0
        for (s in spans) {
            // A span that starts inside text already written overlaps the previous span and is
            // skipped.
            if (s.charIdx < at) continue
            sb.append(term, at, s.charIdx)
            // Every bracketed piece after the first gets a space, even after kana, so お茶 with
            // (1,1,ちゃ) becomes お 茶[ちゃ].
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(term, s.charIdx, s.charIdx + s.charCount).append('[').append(kata2hira(s.reading)).append(']')
            at = s.charIdx + s.charCount
        }
        sb.append(term, at, term.length)
        return sb.toString()
    }

    /** A sentence of analysed words in Anki furigana form; "" when it has no text. */
    fun buildFuriganaSentence(words: List<OrosApi.XRTWord>): String {
        val sb = StringBuilder()
        for (w in words) {
            if (w.surface == "\n") { sb.append(' '); continue }
            // With no usable spans, a word with kanji and a reading is bracketed whole, so 水 with
            // ミズ gives 水[みず]. Kana-only words stay bare.
            val part = buildFuriganaReading(w.surface, w.furigana).ifEmpty {
                if (w.reading.isNotEmpty() && hasKanji(w.surface)) "${w.surface}[${kata2hira(w.reading)}]" else w.surface
            }
            // a bracketed part needs a space before it, so the reading does not take earlier text
            if (sb.isNotEmpty() && sb.last() != ' ' && part.isNotEmpty() && part[0] != ' ' &&
                hasKanji(part.substringBefore('[')) && '[' in part) sb.append(' ')
            sb.append(part)
        }
        return sb.toString().trim()
    }

    private val ROMAJI = HashMap<String, String>().apply {
        val rows = listOf(
            "あ a い i う u え e お o",
            "か ka き ki く ku け ke こ ko が ga ぎ gi ぐ gu げ ge ご go",
            "さ sa し shi す su せ se そ so ざ za じ ji ず zu ぜ ze ぞ zo",
            "た ta ち chi つ tsu て te と to だ da ぢ ji づ zu で de ど do",
            "な na に ni ぬ nu ね ne の no",
            "は ha ひ hi ふ fu へ he ほ ho ば ba び bi ぶ bu べ be ぼ bo ぱ pa ぴ pi ぷ pu ぺ pe ぽ po",
            "ま ma み mi む mu め me も mo や ya ゆ yu よ yo",
            "ら ra り ri る ru れ re ろ ro わ wa ゐ i ゑ e を o ん n ゔ vu",
            "ぁ a ぃ i ぅ u ぇ e ぉ o ゃ ya ゅ yu ょ yo ゎ wa",
            "きゃ kya きゅ kyu きょ kyo ぎゃ gya ぎゅ gyu ぎょ gyo しゃ sha しゅ shu しょ sho",
            "じゃ ja じゅ ju じょ jo ちゃ cha ちゅ chu ちょ cho ぢゃ ja ぢゅ ju ぢょ jo にゃ nya にゅ nyu にょ nyo",
            "ひゃ hya ひゅ hyu ひょ hyo びゃ bya びゅ byu びょ byo ぴゃ pya ぴゅ pyu ぴょ pyo",
            "みゃ mya みゅ myu みょ myo りゃ rya りゅ ryu りょ ryo",
            "しぇ she じぇ je ちぇ che てぃ ti でぃ di とぅ tu どぅ du ふぁ fa ふぃ fi ふぇ fe ふぉ fo",
            "うぃ wi うぇ we うぉ wo ゔぁ va ゔぃ vi ゔぇ ve ゔぉ vo つぁ tsa",
        )
        // Each row alternates kana and romaji, so chunked(2) yields key and value pairs. The
        // two-kana keys hold the contracted sounds that toRomaji tries first.
        for (row in rows) row.split(' ').chunked(2).forEach { (k, v) -> put(k, v) }
    }

    /** Kana to Hepburn romaji; other characters pass through. */
    fun toRomaji(s: String): String {
        val h = kata2hira(s)
        val sb = StringBuilder()
        var i = 0
        var geminate = false
        while (i < h.length) {
            val c = h[i]
            // っ writes nothing itself and doubles the next consonant, so きって gives kitte. Before
            // ch a t is used instead, so まっち gives matchi.
            if (c == 'っ') { geminate = true; i++; continue }
            // ー repeats the last vowel written, so らーめん gives raamen. After n, or at the start, it
            // is dropped.
            if (c == 'ー') { sb.lastOrNull()?.takeIf { it in "aiueo" }?.let { sb.append(it) }; i++; continue }
            val two = if (i + 1 < h.length) ROMAJI[h.substring(i, i + 2)] else null
            val r = two ?: ROMAJI[c.toString()]
            if (r == null) {
                // A character missing from the table turns a pending っ into t and then passes
                // through unchanged; a trailing っ also ends as t.
                if (geminate) { sb.append('t'); geminate = false }
                sb.append(c); i++; continue
            }
            if (geminate) { sb.append(if (r.startsWith("ch")) 't' else r[0]); geminate = false }
            // ん before a vowel or y is written n'
            if (c == 'ん' && i + 1 < h.length && (ROMAJI[h[i + 1].toString()]?.firstOrNull() ?: ' ') in "aiueoy") {
                // The next kana's romaji decides this: きんえん gives kin'en and こんや gives kon'ya, but
                // さんぽ stays sanpo.
                sb.append("n'"); i++; continue
            }
            sb.append(r)
            i += if (two != null) 2 else 1
        }
        if (geminate) sb.append('t')
        return sb.toString()
    }
}
