package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.jp.Slices

/**
 * The dictionary entry card: its data model, body layout and drawing.
 */
object DictCard {
    /** The card for a [Slices.Slice]: its dictionary entry, else its kanji
     *  facts (readings, meanings, strokes, grade, JLPT), else nothing. */
    fun entryFor(s: Slices.Slice): Entry? {
        val e = s.entry
        if (e != null) {
            // An empty headword falls back to the slice's base form.
            val term = e.headword.ifEmpty { s.base }
            return Entry(term, e.reading, e.meanings, e.jlpt, e.common,
                s.inflections.joinToString("+"),
                ReadingLayer.rubies(term, e.reading).map {
                    OrosApi.FuriganaSpan(it.index, it.count, it.reading) },
                s.surface, e.override,
                e.freqJpdb, e.freqAnime, e.freqNovel, e.freqCorpus, e.pitch,
                e.senses.map { OrosApi.Sense(it.pos, it.marks, it.info, it.glosses) },
                e.leadSense,
                e.examples.map { OrosApi.Example(it.sense, it.ja, it.en) })
        }
        // Kanji facts: strokes and grade join the meanings only when positive, jlpt becomes "N"
        // plus the level only when positive, and there are no furigana.
        val k = s.kanji ?: return null
        return Entry(
            term = s.surface,
            reading = (k.on + k.kun).joinToString("・"),
            meanings = k.meanings + listOfNotNull(
                if (k.strokes > 0) "${k.strokes} strokes" else null,
                if (k.grade > 0) "grade ${k.grade}" else null),
            jlpt = if (k.jlpt > 0) "N${k.jlpt}" else "",
            common = false, inflection = "", furigana = emptyList(),
            surface = s.surface)
    }

    fun entryFor(e: OrosApi.DictEntry, surface: String, inflection: String,
                 furigana: List<OrosApi.FuriganaSpan>): Entry =
        // When the surface differs from the term, the given spans don't fit the
        // term, so rubies are aligned from the dictionary reading instead.
        Entry(e.term, e.reading, e.meanings, e.jlpt, e.common, inflection,
            if (e.term != surface)
                ReadingLayer.rubies(e.term, e.reading).map {
                    OrosApi.FuriganaSpan(it.index, it.count, it.reading) }
            else furigana, surface, e.series,
            e.freqJpdb, e.freqAnime, e.freqNovel, e.freqCorpus,
            e.pitch, e.senses, e.leadSense, e.examples)

    /** Everything the card shows. */
    data class Entry(val term: String, val reading: String,
                     val meanings: List<String>, val jlpt: String, val common: Boolean,
                     val inflection: String, val furigana: List<OrosApi.FuriganaSpan>,
                     val surface: String, val series: Boolean = false,
                     val freqJpdb: Int = 0, val freqAnime: Int = 0, val freqNovel: Int = 0, val freqCorpus: Int = 0,
                     val pitch: List<Int> = emptyList(),
                     val senses: List<OrosApi.Sense> = emptyList(), val leadSense: Int = 0,
                     val examples: List<OrosApi.Example> = emptyList())

    enum class Ink { TEXT, DIM }
    class Run(val text: String, val ink: Ink = Ink.TEXT)
    class Line(val runs: List<Run>)
    /**
     * One wrapped row; every row shares the height lineHs.
     */
    private class Wrapped(val runs: List<Run>, val height: Float)

    /** Text sizes, padding and furigana placement of the card. */
    data class Style(val termSize: Int, val smallSize: Int, val eink: Boolean,
                     val pad: Float, val furiganaLift: Float = 0.62f,
                     val furiganaScale: Float = 0.5f)

    /** Button visibility. `flag` >= 0 shows the flag button (1 …, 2 ✓, 3 ✗, otherwise !). */
    data class Buttons(val flag: Int = -1, val mine: String? = null,
                       val mineDim: Boolean = false, val mineStrong: Boolean = false,
                       val mineActionable: Boolean = true,
                       val edit: Boolean = false, val ai: Boolean = false,
                       val aiStrong: Boolean = false,
                       val aiScrolls: Boolean = false)

    /** Body override: plain lines in place of the dictionary senses. */
    data class Body(val lines: List<String>? = null, val scroll: Int = 0,
                    val error: Boolean = false,
                    /** Drag handler over the body while it can scroll. */
                    val onDrag: ((Float) -> Unit)? = null)

    /**
     * Rects are [x, y, width, height]; a button not shown or not actionable keeps a zero-size
     * rect. bodyMaxScroll and bodyLineH let the caller clamp and step Body.scroll.
     */
    class Hit {
        var box = floatArrayOf(0f, 0f, 0f, 0f)
        var flag = floatArrayOf(0f, 0f, 0f, 0f)
        var mine = floatArrayOf(0f, 0f, 0f, 0f)
        var edit = floatArrayOf(0f, 0f, 0f, 0f)
        var ai = floatArrayOf(0f, 0f, 0f, 0f)
        var chips = emptyList<FloatArray>()
        var bodyMaxScroll = 0
        var bodyLineH = 0f
    }

    /**
     * Ranks round up to the next 500 below 10000 and to the next 1000 from there, counted in
     * half-thousands: 1200 gives g = 3, "1.5k"; 12345 gives g = 26, "13k"; 0 or less gives null,
     * so that source is left out.
     */
    fun rank(n: Int): String? = when {
        n <= 0 -> null
        n >= 20000 -> "20k+"
        else -> { val g = if (n < 10000) (n + 499) / 500 else (n + 999) / 1000 * 2
            "${g / 2}${if (g % 2 == 0) "k" else ".5k"}" }
    }

    /**
     * Empty when every rank is null, and draw then leaves the frequency row out.
     */
    fun frequencyLine(e: Entry): String = listOfNotNull(
        rank(e.freqJpdb)?.let { "jpdb $it" },
        rank(e.freqAnime)?.let { "anime $it" },
        rank(e.freqNovel)?.let { "novel $it" },
        rank(e.freqCorpus)?.let { "corpus $it" },
    ).joinToString("  ·  ")

    /**
     * Without senses the plain meanings are numbered from 1 in their own order.
     */
    fun bodyLines(e: Entry): List<Line> =
        if (e.senses.isEmpty()) e.meanings.mapIndexed { i, m -> Line(listOf(Run("${i + 1}. $m"))) }
        else {
            // A leadSense of 0 or out of range keeps dictionary order; numbers keep the original
            // index, so lead sense 2 shows first as "3.".
            val order = if (e.leadSense in 1 until e.senses.size)
                listOf(e.leadSense) + e.senses.indices.filter { it != e.leadSense }
            else e.senses.indices.toList()
            order.map { i -> Line(listOf(Run("${i + 1}. ${e.senses[i].glosses.joinToString("; ")}"))) }
        }

    /** Splits a run into wrap tokens: a word below U+3000 together with its
     *  trailing spaces, or else a single character. */
    private fun tokens(run: Run): List<Run> {
        val t = run.text; val out = ArrayList<Run>(); var i = 0
        while (i < t.length) {
            var j = i + 1
            // A space, or a character at U+3000 or above, stands alone, so kana and kanji can
            // break between any two characters; "to eat  rice" splits as "to ", "eat  ", "rice".
            if (t[i].code < 0x3000 && t[i] != ' ') {
                while (j < t.length && t[j] != ' ' && t[j].code < 0x3000) j++
                while (j < t.length && t[j] == ' ') j++ // the glue
            }
            out.add(Run(t.substring(i, j), run.ink)); i = j
        }
        return out
    }

    /** Token-wrap one LOGICAL line at the small face to the pixel width. */
    private fun wrapLine(rc: RC, small: Int, lineHs: Float,
                         line: Line, maxW: Float): List<Wrapped> {
        val out = ArrayList<Wrapped>(); var cur = ArrayList<Run>(); var x = 0f
        fun close() { out.add(Wrapped(cur, lineHs)); cur = ArrayList(); x = 0f }
        for (run in line.runs) for (tok in tokens(run)) {
            val w = rc.measureText(tok.text, small)
            // A token wider than the whole row still goes on an empty row rather than waiting, so
            // one long word can overflow maxW.
            if (x + w > maxW && cur.isNotEmpty()) close()
            // Leading glue never starts a wrapped line.
            val text = if (cur.isEmpty()) tok.text.trimStart() else tok.text
            // A spaces-only token at the start of a row trims to nothing and is dropped.
            if (text.isEmpty()) continue
            cur.add(if (text.length == tok.text.length) tok else Run(text, tok.ink))
            // Width counts the trimmed text, so dropped glue takes no room.
            x += rc.measureText(text, small)
        }
        // An empty logical line still yields one row, so blank lines keep their height.
        if (cur.isNotEmpty() || out.isEmpty()) close()
        return out
    }

    private val SMALL_KANA = "ぁぃぅぇぉゃゅょゎァィゥェォャュョヮ"

    /** A word's morae: small kana join the PREVIOUS mora (きょ is one beat). */
    fun morae(reading: String): List<String> {
        val out = ArrayList<String>()
        for (c in reading) {
            // A small kana with nothing before it starts its own mora; っ is not in the list, so it
            // counts as a beat of its own: "きょう" gives ["きょ", "う"].
            if (c in SMALL_KANA && out.isNotEmpty()) out[out.size - 1] += c
            else out.add(c.toString())
        }
        return out
    }

    /** Whether mora [i] (1-based) is HIGH under pitch number [p]: 0 = heiban
     *  (low first mora rises, stays high), 1 = atamadaka (only the first high),
     *  n>=2 = nakadaka/odaka (low from the mora after the drop to the end). */
    fun isHigh(p: Int, i: Int): Boolean = when (p) {
        // With four morae: p = 0 gives LHHH, p = 1 gives HLLL, p = 3 gives LHHL; p at or past the
        // last mora keeps every mora after the first high.
        0 -> i >= 2
        1 -> i == 1
        else -> i in 2..p
    }

    fun draw(rc: RC, e: Entry, chips: List<String>, chipIdx: Int,
             style: Style, x: Float, w: Float, maxH: Float, place: (Float) -> Pair<Float, Float>,
             buttons: Buttons, actions: Actions, body: Body = Body(),
             /** Prefix of the focus keys; null leaves the card unfocusable. */
             focusPrefix: String? = null, buttonTappables: Boolean = false,
             /** Text of the series badge. */
             seriesLabel: String = "series"): Hit {
        val hit = Hit()
        val eink = style.eink
        val pad = style.pad
        val gap = rc.dp(8f)
        val termSize = style.termSize
        val small = style.smallSize
        val smallLine = rc.textHeight(small)
        val smallAsc = rc.textAscent(small)
        val hair = 1f
        fun surface(x: Float, y: Float, w: Float, h: Float, strong: Boolean = false) {
            if (eink) {
                // On e-ink a strong surface is solid text colour, which is why strongR/G/B switch
                // text on it to the panel colour.
                if (strong) rc.solid(x, y, w, h, rc.textR, rc.textG, rc.textB)
                else rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB)
                rc.border(x, y, w, h, hair, rc.textR, rc.textG, rc.textB)
            } else {
                if (strong) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, 0.35f)
                else rc.solid(x, y, w, h, rc.textR, rc.textG, rc.textB, 0.10f)
            }
        }
        fun strongR() = if (eink) rc.panelR else rc.textR
        fun strongG() = if (eink) rc.panelG else rc.textG
        fun strongB() = if (eink) rc.panelB else rc.textB
        fun focusRing(x: Float, y: Float, w: Float, h: Float) {
            if (eink) rc.border(x, y, w, h, rc.dp(2f), rc.textR, rc.textG, rc.textB)
            else rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        }
        fun smallW(t: String) = rc.measureText(t, small)
        // The baseline that centres one small-text line vertically in a box of height h starting
        // at top.
        fun smallMid(top: Float, h: Float): Float = top + h / 2f + smallAsc - smallLine / 2f

        val term = e.term
        val reading = e.reading
        val rubyH = style.furiganaLift * rc.textHeight(termSize)
        val termW = rc.measureText(term, termSize)
        val hasFuri = e.furigana.isNotEmpty()

        // A term wider than its column shrinks to fit; its furigana share the
        // scale, so the reading stays over its own characters.
        val btnNeed = maxOf(smallLine + rc.dp(14f), rc.dp(36f))
        val nBtn = listOf(buttons.mine != null, buttons.edit, buttons.ai).count { it }
        // Gaps fall only between buttons: three buttons take 3 × btnNeed + 2 × gap.
        val sideW = nBtn * btnNeed + (nBtn - 1).coerceAtLeast(0) * gap
        val hasFlag = buttons.flag >= 0
        val rail =
            (if (hasFlag) btnNeed + gap else 0f) +
            (if (nBtn > 0) sideW + gap else 0f)
        // The buttons ride alongside the term when it fits beside them;
        // otherwise they sit in a row above it.
        val beside = termW <= w - 2 * pad - rail
        val rowX0 = if (beside && hasFlag) x + pad + btnNeed + gap else x + pad
        val rowX1 = if (beside && nBtn > 0) x + w - pad - sideW - gap else x + w - pad
        // The 40dp floor keeps rowW and the scale positive on a very narrow card.
        val rowW = (rowX1 - rowX0).coerceAtLeast(rc.dp(40f))
        // A 300px term in a 200px row draws at 0.667; a term that fits is never enlarged.
        val termScale = if (termW > rowW) rowW / termW else 1f
        val drawnTermW = termW * termScale
        val centered = rowX0 + (rowX1 - rowX0 - drawnTermW) / 2f
        val furiSize = termSize * termScale * style.furiganaScale
        // Each furigana span is laid over its own run of the term; moraX holds
        // the x and width of every mora (ruby morae and bare characters), which
        // the pitch line follows.
        data class Ruby(val text: String, val x: Float, val sx: Float)
        val rubies = ArrayList<Ruby>()
        val moraX = ArrayList<FloatArray>()
        fun termAt(i: Int) = centered + rc.measureText(term.substring(0, i), termSize) * termScale
        // Spans starting past the end of the term are dropped; the rest are walked in start order.
        val spans = e.furigana.filter { it.charIdx < term.length }.sortedBy { it.charIdx }
        var i = 0; var si = 0; var prevSmall = false
        while (i < term.length) {
            val s = spans.getOrNull(si)
            if (s != null && s.charIdx <= i) {
                val end = minOf(s.charIdx + s.charCount, term.length)
                // A span that ends at or before i, such as one of zero count or one overlapping a
                // span already laid, is skipped.
                if (end <= i) { si++; continue }
                val sx0 = termAt(i); val span = termAt(end) - sx0
                val rw = rc.sdfMeasure(s.reading, furiSize)
                // A ruby wider than its span is squeezed to fit, never
                // stretched; it is centred over the span.
                val sx = if (rw <= span || rw <= 0f) 1f else span / rw
                var rx = sx0 + (span - rw * sx) / 2f
                rubies.add(Ruby(s.reading, rx, sx))
                for (mr in morae(s.reading)) {
                    val mw = rc.sdfMeasure(mr, furiSize) * sx
                    moraX.add(floatArrayOf(rx, mw)); rx += mw
                }
                // Clearing prevSmall after a ruby span makes a following small kana its own mora
                // instead of widening the ruby's last one.
                i = end; si++; prevSmall = false
            } else {
                val cx = termAt(i); val cw = termAt(i + 1) - cx
                // A small kana right after a bare character joins that character's mora.
                if (term[i] in SMALL_KANA && prevSmall && moraX.isNotEmpty()) {
                    val last = moraX.last(); last[1] += cw
                } else moraX.add(floatArrayOf(cx, cw))
                i++; prevSmall = true
            }
        }
        // The pitch line rides the term's own morae only when their count
        // matches the reading's; otherwise it goes under the reading row.
        val pitchOnRuby = e.pitch.isNotEmpty() && moraX.isNotEmpty() && moraX.size == morae(reading).size
        // headH is the term's ascent plus room for the ruby row, so termTop + headH is the term
        // baseline with the rubies above it.
        val headH = rc.textAscent(termSize) + (if (hasFuri || pitchOnRuby) rubyH else 0f)
        // Beside: the header is whichever of term/buttons is taller. Stacked:
        // the buttons row, the gap, then the term block.
        val headerH = if (beside) maxOf(headH, btnNeed) else btnNeed + gap + headH
        // The reading only rides a row of its own when nothing renders it inline.
        val showReading = (e.pitch.isNotEmpty() && !pitchOnRuby) ||
            (reading.isNotEmpty() && !hasFuri && !pitchOnRuby && reading != term)
        // With pitch the reading gets 10dp above it for the pitch line and tick, else 2dp.
        val readingH = if (!showReading) 0f else smallLine + (if (e.pitch.isNotEmpty()) rc.dp(10f) else rc.dp(2f))
        val showChips = chips.size > 1
        val chipH = smallLine + rc.dp(8f)
        val hasBadges = e.inflection.isNotEmpty() || e.jlpt.isNotEmpty() || e.common || e.series || e.pitch.isNotEmpty()
        val badgeH = smallLine + rc.dp(4f)
        val freqLine = frequencyLine(e)
        // Body lines token-wrap into the pixel width of the card.
        val lineHs = smallLine + rc.dp(2f)
        val bodyMaxW = w - pad * 2
        // Override strings each become one logical line in TEXT ink, in place of senses or
        // meanings.
        val logical: List<Line> = body.lines?.map { Line(listOf(Run(it))) } ?: bodyLines(e)
        val wrapped = logical.flatMap { wrapLine(rc, small, lineHs, it, bodyMaxW) }
        val bodyH = wrapped.sumOf { it.height.toDouble() }.toFloat()
        var total = pad + headerH + readingH +
            (if (showChips) gap + chipH else 0f) +
            (if (hasBadges) gap + badgeH else 0f) +
            (if (freqLine.isNotEmpty()) gap / 2 + smallLine else 0f) +
            (if (wrapped.isNotEmpty()) gap + bodyH else 0f) + pad
        // The content height is clamped to the caller's maximum; the body
        // scrolls to absorb the overflow.
        if (total > maxH) total = maxH
        // The placed height may differ from the one asked; the body below lays out against the
        // returned h.
        val (yTop, h) = place(total)
        hit.box = floatArrayOf(x, yTop, w, h)
        rc.solid(x, yTop, w, h, rc.panelR, rc.panelG, rc.panelB, if (eink) 1f else 0.95f)
        if (eink) rc.border(x, yTop, w, h, hair, rc.textR, rc.textG, rc.textB)
        else rc.border(x, yTop, w, h, hair, rc.textR, rc.textG, rc.textB, 0.15f)

        // The whole box claims taps first; the buttons registered later take
        // precedence over it.
        if (buttonTappables) rc.tappable(x, yTop, w, h, Layer.CHROME) {}

        // A header button: its face, its focus stop and, when tappable, its tap target.
        fun button(id: String, bx: Float, label: String, strong: Boolean, dim: Boolean, actionable: Boolean,
                   onTap: () -> Unit, captures: (Dir) -> Boolean = { it == Dir.UP })
            : FloatArray {
            surface(bx, yTop + pad, btnNeed, btnNeed, strong)
            val lw = smallW(label).coerceAtMost(btnNeed - rc.dp(4f))
            // A label wider than the button less 4dp is squeezed horizontally and stays centred.
            val ls = if (smallW(label) > lw) lw / smallW(label) else 1f
            val r = if (strong) strongR() else if (dim) rc.dimR else rc.textR
            val g = if (strong) strongG() else if (dim) rc.dimG else rc.textG
            val b = if (strong) strongB() else if (dim) rc.dimB else rc.textB
            rc.textScaled(label, bx + (btnNeed - lw) / 2f, smallMid(yTop + pad, btnNeed), small, ls, r, g, b)
            // A non-actionable button is drawn but gets no focus stop or tap target and returns a
            // zero-size rect; the flag in state 1 is one such.
            if (!actionable) return floatArrayOf(0f, 0f, 0f, 0f)
            if (focusPrefix != null && rc.focusable(focusPrefix + id, bx,
                    yTop + pad, btnNeed, btnNeed, captures = captures, action = onTap)) {
                focusRing(bx, yTop + pad, btnNeed, btnNeed)
            }
            if (buttonTappables) rc.tappable(bx, yTop + pad, btnNeed, btnNeed, Layer.CHROME, onTap)
            return floatArrayOf(bx, yTop + pad, btnNeed, btnNeed)
        }
        var y = yTop + pad
        // LEFT column: the flag.
        var hx = x + pad
        if (hasFlag) {
            val label = when (buttons.flag) { 1 -> "…"; 2 -> "✓"; 3 -> "✗"; else -> "!" }
            hit.flag = button("flag", hx, label, buttons.flag == 2, buttons.flag == 1,
                buttons.flag != 1, actions.onFlag)
        }
        // RIGHT column: Mine, Edit, AI. End-aligned to the card edge.
        var rx = x + w - pad - sideW
        val mineLabel = buttons.mine
        if (mineLabel != null) {
            hit.mine = button("mine", rx, mineLabel, buttons.mineStrong, buttons.mineDim, buttons.mineActionable,
                actions.onMine)
            rx += btnNeed + gap
        }
        if (buttons.edit) {
            hit.edit = button("edit", rx, "✎", false, false, true, actions.onEdit)
            rx += btnNeed + gap
        }
        if (buttons.ai) {
            // The AI button captures up and down only while aiScrolls is set, otherwise no
            // direction.
            val scrolls: (Dir) -> Boolean = { d -> buttons.aiScrolls && (d == Dir.UP || d == Dir.DOWN) }
            hit.ai = button("ai", rx, "AI", buttons.aiStrong, false, true, actions.onAi, scrolls)
        }
        // Term: beside the row, vertically centered on it; stacked, below it.
        val termTop = if (beside) y + (headerH - headH) / 2f else y + btnNeed + gap
        val termY = termTop + headH
        if (termScale == 1f) rc.text(term, centered, termY, termSize, rc.textR, rc.textG, rc.textB)
        else rc.textScaled(term, centered, termY, termSize, termScale, rc.textR, rc.textG, rc.textB)
        val rubyY = termY - style.furiganaLift * rc.textHeight(termSize)
        for (ru in rubies) rc.sdfTextXScaled(ru.text, ru.x, rubyY, furiSize, ru.sx, rc.furiR, rc.furiG, rc.furiB)
        if (pitchOnRuby) {
            // The line OVER the high morae, with a downstep tick at the drop.
            val p = e.pitch[0]
            val topLine = (if (hasFuri) rubyY - rc.sdfAscent(furiSize) else termY - rc.textAscent(termSize) * termScale) - rc.dp(3f)
            val tk = rc.dp(1.5f)
            val (pr, pg, pb) = if (eink) Triple(rc.textR, rc.textG, rc.textB) else Triple(rc.accentR, rc.accentG, rc.accentB)
            moraX.forEachIndexed { i, m ->
                val hi = isHigh(p, i + 1)
                if (hi) rc.solid(m[0], topLine, m[1], tk, pr, pg, pb)
                // The downstep tick hangs from the right edge of the last high mora: the first for
                // atamadaka, mora p otherwise.
                if (hi && (p == 1 && i == 0 || (p >= 2 && i + 1 == p)))
                    rc.solid(m[0] + m[1] - tk, topLine, tk, rc.dp(5f), pr, pg, pb)
            }
            // pitchOnRuby requires moraX to be non-empty, so last() cannot fail; for heiban the
            // line runs 6dp past the last mora, staying high into what follows.
            if (p == 0) { val last = moraX.last(); rc.solid(last[0] + last[1], topLine, rc.dp(6f), tk, pr, pg, pb) }
        }
        y += headerH
        if (showReading) {
            val ry = y + (if (e.pitch.isNotEmpty()) rc.dp(10f) else rc.dp(2f)) + smallAsc
            var px = x + pad
            val moras = morae(reading)
            val widths = moras.map { smallW(it) }
            rc.text(reading, px, ry, small, rc.dimR, rc.dimG, rc.dimB)
            if (e.pitch.isNotEmpty()) {
                val p = e.pitch[0]
                val topLine = ry - smallAsc - rc.dp(3f)
                val tk = rc.dp(1.5f)
                val (pr, pg, pb) = if (eink) Triple(rc.textR, rc.textG, rc.textB) else Triple(rc.accentR, rc.accentG, rc.accentB)
                var mx = px
                widths.forEachIndexed { i, mw ->
                    val hi = isHigh(p, i + 1)
                    if (hi) rc.solid(mx, topLine, mw, tk, pr, pg, pb)
                    if (hi && (p == 1 && i == 0 || (p >= 2 && i + 1 == p)))
                        rc.solid(mx + mw - tk, topLine, tk, 0.45f * smallLine, pr, pg, pb)
                    mx += mw
                }
                if (p == 0 && moras.isNotEmpty()) {
                    rc.solid(mx, topLine, rc.dp(6f), tk, pr, pg, pb)
                }
            }
            y += readingH
        }
        if (showChips) {
            y += gap
            val chipGap = rc.dp(6f)
            val widths = chips.map { smallW(it) + rc.dp(16f) }
            // The row scrolls horizontally: it starts at the shortest tail
            // ending at chipIdx that fits, and the hidden ends show ‹ and ›.
            val rowRight = x + w - pad
            var start = 0
            // start only advances while the chips from start through chipIdx plus their gaps (and
            // the ‹ marker once start is past 0) overflow, and stops at chipIdx, so a lone
            // over-wide active chip still starts the row.
            while (start < chipIdx && widths.subList(start, chipIdx + 1).sum() +
                (chipIdx - start) * chipGap + (if (start > 0) rc.dp(12f) else 0f) > w - pad * 2)
                start++
            // The whole row is one focus stop.
            val rowFocused = focusPrefix != null && rc.focusable(focusPrefix + "slices",
                x + pad - rc.dp(4f), y - rc.dp(4f), w - pad * 2 + rc.dp(8f),
                chipH + rc.dp(8f),
                captures = { true },
                action = {})
            var cx = x + pad
            // Chips left undrawn keep a zero-size rect in hit.chips.
            val chipRects = MutableList(chips.size) { floatArrayOf(0f, 0f, 0f, 0f) }
            if (start > 0) {
                rc.text("‹", cx, smallMid(y, chipH), small, rc.dimR, rc.dimG, rc.dimB)
                cx += rc.dp(12f)
            }
            for (i in start until chips.size) {
                val cw = widths[i]
                // The first chip that would cross the right edge is replaced by ›, and no later
                // chip is drawn.
                if (cx + cw > rowRight) {
                    rc.text("›", cx, smallMid(y, chipH), small, rc.dimR, rc.dimG, rc.dimB)
                    break
                }
                val active = i == chipIdx
                chipRects[i] = floatArrayOf(cx, y, cw, chipH)
                // Chip taps take priority 10 alongside the button tappables, else 0.
                rc.tappable(cx, y, cw, chipH, if (buttonTappables) 10 else 0) { actions.onSlice(i) }
                surface(cx, y, cw, chipH, strong = active)
                if (rowFocused && active) {
                    if (eink) rc.border(cx + rc.dp(2f), y + rc.dp(2f),
                        cw - rc.dp(4f), chipH - rc.dp(4f), hair, rc.panelR, rc.panelG, rc.panelB)
                    else focusRing(cx, y, cw, chipH)
                }
                val tr = if (active) strongR() else rc.dimR
                val tg = if (active) strongG() else rc.dimG
                val tb = if (active) strongB() else rc.dimB
                rc.text(chips[i], cx + rc.dp(8f), smallMid(y, chipH), small, tr, tg, tb)
                cx += cw + chipGap
            }
            hit.chips = chipRects
            y += chipH
        }
        if (hasBadges) {
            y += gap
            var bx = x + pad
            fun badge(t: String, strong: Boolean) {
                val bw = smallW(t) + rc.dp(10f)
                surface(bx, y, bw, badgeH, strong)
                rc.text(t, bx + rc.dp(5f), smallMid(y, badgeH), small,
                    if (strong) strongR() else rc.textR,
                    if (strong) strongG() else rc.textG,
                    if (strong) strongB() else rc.textB)
                bx += bw + rc.dp(4f)
            }
            if (e.common) badge("★", false)
            if (e.inflection.isNotEmpty()) badge(e.inflection, false)
            if (e.jlpt.isNotEmpty()) badge(e.jlpt, false)
            // Pitch numbers, each digit as a circled digit.
            if (e.pitch.isNotEmpty()) badge(e.pitch.joinToString(" ") { n -> n.toString().map { "⓪①②③④⑤⑥⑦⑧⑨"[it - '0'] }.joinToString("") }, false)
            if (e.series) badge(seriesLabel, true)
            y += badgeH
        }
        if (freqLine.isNotEmpty()) {
            y += gap / 2
            // A line too wide is squeezed horizontally, down to 60%.
            val fw = smallW(freqLine); val fs = if (fw > bodyMaxW) (bodyMaxW / fw).coerceAtLeast(0.6f) else 1f
            rc.textScaled(freqLine, x + pad, y + smallAsc, small, fs, rc.dimR, rc.dimG, rc.dimB)
            y += smallLine
        }
        if (wrapped.isNotEmpty()) {
            y += gap
            // The body shows the rows that fit and scrolls through the rest.
            val bottom = yTop + h - pad + 0.5f
            // At least one row counts as visible even when no room is left.
            val visible = ((bottom - y) / lineHs).toInt().coerceAtLeast(1)
            hit.bodyMaxScroll = (wrapped.size - visible).coerceAtLeast(0)
            hit.bodyLineH = lineHs
            // An out-of-range scroll from the caller is clamped here.
            val top = body.scroll.coerceIn(0, hit.bodyMaxScroll)
            // While rows remain below, the last visible row holds the "more" marker.
            val shown = if (top < hit.bodyMaxScroll) visible - 1 else visible
            val bodyTop = y
            if (body.onDrag != null && hit.bodyMaxScroll > 0)
                rc.draggable(x, bodyTop, w, yTop + h - bodyTop, Layer.CHROME, body.onDrag)
            if (hit.bodyMaxScroll > 0) {
                // Scroll track and thumb along the right edge.
                val trackH = bottom - bodyTop
                // Five of 20 rows over a 200px track give a 50px thumb, floored at 16dp.
                val thumbH = (visible * trackH / wrapped.size).coerceAtLeast(rc.dp(16f))
                // bodyMaxScroll is positive here, so no division by zero; top 0 puts the thumb at
                // the track's top, bodyMaxScroll at its bottom.
                val thumbY = bodyTop + (trackH - thumbH) * top / hit.bodyMaxScroll
                rc.solid(x + w - rc.dp(5f), bodyTop, rc.dp(2f), trackH, rc.dimR, rc.dimG, rc.dimB, 0.25f)
                rc.solid(x + w - rc.dp(5f), thumbY, rc.dp(2f), thumbH, rc.dimR, rc.dimG, rc.dimB, 0.9f)
            }
            for ((i, wl) in wrapped.withIndex()) {
                if (i < top) continue
                if (i >= top + shown) {
                    if (shown < visible)
                        rc.text("▾ more", x + pad, y + smallAsc, small, rc.dimR, rc.dimG, rc.dimB)
                    return hit
                }
                var lx = x + pad; val by = y + smallAsc
                for (r in wl.runs) {
                    val inkC = when {
                        // An error body draws every run in red, overriding DIM.
                        body.error -> Triple(0.9f, 0.3f, 0.3f)
                        r.ink == Ink.DIM -> Triple(rc.dimR, rc.dimG, rc.dimB)
                        else -> Triple(rc.textR, rc.textG, rc.textB)
                    }
                    rc.text(r.text, lx, by, small, inkC.first, inkC.second, inkC.third)
                    lx += smallW(r.text)
                }
                y += wl.height
            }
        }
        return hit
    }
    class Actions(
        val onFlag: () -> Unit = {},
        val onMine: () -> Unit = {},
        val onEdit: () -> Unit = {},
        val onAi: () -> Unit = {},
        val onSlice: (Int) -> Unit = { _ -> },
    )

}
