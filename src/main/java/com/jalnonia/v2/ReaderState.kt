package com.jalnonia.v2

import android.app.Activity
import android.graphics.Bitmap
import android.opengl.GLES30
import com.jalnonia.Ai
import com.jalnonia.AnkiHelper
import com.jalnonia.BuildConfig
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.DictInstall
import com.jalnonia.NewsAudio
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.ThumbnailAtlas
import com.jalnonia.book.Ruby
import com.jalnonia.book.WholeBook
import com.jalnonia.jp.Slices
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

private const val AI_SENTENCES_AROUND = 3

/**
 * The whole-book reader. Lays a book or article out once, then pages or
 * scrolls through it in horizontal lines or vertical columns. Tapping a
 * word opens the dictionary card, from which the word can be mined into
 * AnkiDroid, explained, or reported against the sentence it sits in.
 */
class ReaderState(private val doc: ReaderDoc) : GameState {

    private var appRef: App? = null
    private var prefs = ReaderPrefs()

    @Volatile private var whole: WholeBook? = null
    @Volatile internal var paras: List<Para> = emptyList()
    @Volatile private var error: String? = null

    internal inner class Para(
        val idx: Int,
        val text: String,
        val offset: Int,
        val heading: Boolean,
        val chapter: Int,
        val ruby: List<Ruby>
    ) {
        /** The paragraph's tokens from the reading layer; null until
         *  [analyse] has reached this paragraph. */
        @Volatile var words: List<OrosApi.XRTWord>? = null

        /** Char offset of each token's surface within [text]. */
        @Volatile var wordStarts: IntArray = IntArray(0)

        /** Every furigana run inside this paragraph, absolute into the
         *  whole-book string, merged from the book's own ruby and each
         *  word's reading. */
        @Volatile var furi: List<Span> = emptyList()

        val analysed get() = words != null
    }

    /** A reading run, absolute into the whole-book string. */
    internal class Span(val start: Int, val end: Int, val reading: String)

    /** A fitted line, as an absolute slice of [text]. */
    internal class Line(val start: Int, val end: Int)

    /** A screenful: a range of [lines]. */
    internal class Page(val firstLine: Int, val lastLine: Int, val charStart: Int, val chapter: Int)

    internal val headerImgPending = ConcurrentLinkedQueue<Bitmap>()
    private var holdingAudio = false
    private var audioTrack: String? = null
    @Volatile private var header: ReaderHeader? = null
    private var headerImgRequested = false
    private var headerLines = 0
    private var headerShelfY = 0
    private var headerSlot: ReaderHeader.Slot? = null
    @Volatile private var xrt: OrosApi.XRT? = null
    @Volatile private var pendingFont = -1

    private var text = ""
    internal var lines: List<Line> = emptyList()
    internal var pages: List<Page> = emptyList()
    private var page = 0
    private var laidOutFor = ""

    // Vertical scroll mode moves along the x axis.
    private var scrollX = 0f
    private var flingX = 0f
    private var dragX = 0f
    private var pitch = 0f
    private var margin = 0f
    private var topBar = 0f
    private var bottomBar = 0f
    private var pageTop = 0f
    private var size = 0
    private var resumeOffset = 0
    private var animTime = 0f

    private var sel: Sel? = null
    private var card: DictCard.Entry? = null
    internal val ai = CardAi("reader")
    internal var mineState = 0
    internal var mineMsg = ""
    /** Which side the card is on, picked once per selection (see
     *  [drawCard]) so it does not flip from frame to frame. */
    private var cardBelow: Boolean? = null
    /** Where the selected word's sentence sits in [text]: the range the
     *  card explains and that a mined card's sentence field gets. */
    private var sentence: IntRange? = null
    private var sliceIdx = 0
    private var slices: List<Slices.Slice> = emptyList()
    private var settingsOpen = false

    /** Cumulative advances per line of the current page: one entry per
     *  char plus a leading zero. Built per page, not per frame. */
    private var lineCum: List<FloatArray> = emptyList()
    private var geomKey = ""

    /** Per-character advances, keyed by what they depend on, so each
     *  distinct character is measured once. */
    private val advances = HashMap<Char, Float>()
    private var advKey = ""

    /** Dictionary generation the current layer was built for. */
    @Volatile private var layerGen = ReadingLayer.generation
    private val relayering = AtomicBoolean(false)
    /** The page whose paragraphs are being analysed, so it is asked for once. */
    @Volatile private var analysing = -1
    /**
     * 0 idle, 1 sending, 2 sent, 3 failed.
     */
    @Volatile private var flagState = 0
    private var flagStateFor = ""

    override fun init(app: App) {
        appRef = app
        app.scrollY = 0f
        prefs = ReaderPrefs.load(app.context, doc.kind)
        if (prefs.fontIdx != app.sdfFontIdx) pendingFont = prefs.fontIdx

        // Vertical scroll mode takes the x axis; otherwise a horizontal
        // fling turns the page.
        app.onHorizontalScroll = { dx ->
            if (scrolls() && prefs.vertical) {
                // dx is treated as running from the start of the gesture. Only its change since
                // the last callback moves the view, and dragX is reset when the gesture ends in a
                // fling.
                scrollX -= dx - dragX
                dragX = dx
                flingX = 0f
            }
        }
        app.onHorizontalFling = { vx ->
            dragX = 0f
            if (scrolls() && prefs.vertical) {
                flingX = -vx
            } else {
                // Vertical pages advance right to left, so a fling's direction is reversed there.
                val fwd = if (prefs.vertical) -1 else 1
                when {
                    // Flings slower than 600 dp per second turn no page.
                    vx > app.density * 600f -> turn(fwd)
                    vx < app.density * -600f -> turn(-fwd)
                }
            }
        }

        load(app)
    }

    // ── Load ──────────────────────────────────────────────────────────

    private fun load(app: App) {
        thread(name = "reader-load") {
            try {
                val src = doc.open(app)
                val w = try {
                    WholeBook.build(src)
                } finally {
                    src.close()
                }
                resumeOffset = doc.resumeAt(app, w)
                // The layer is built before anything is published, so the
                // draw path never sees paragraphs without their layer.
                layerGen = ReadingLayer.generation
                // The layer is built before paras is published. Draw keys off whole, which is set
                // last, so layout never runs before paras and xrt are in place.
                val layer = ReadingLayer.analyzeParagraphs(w.entries.map { it.text }, doc.id)
                paras = w.entries.mapIndexed { i, e ->
                    Para(i, e.text, e.offset, e.heading, e.chapter, e.ruby)
                }
                xrt = layer
                header = doc.header()
                // whole is written last because draw reads it to decide that the book is open and
                // can be laid out.
                whole = w
                Diag.crumb("reader", "${doc.title()}: ${w.entries.size} paragraphs, ${w.charCount} chars")
            } catch (e: Exception) {
                Diag.report("reader:load", e, doc.id)
                error = e.message ?: "failed to open"
            }
        }
        // Words are attached per page as the reader reaches it — see
        // ensureAnalysed/analyse.
    }

    // ── Prefs ─────────────────────────────────────────────────────────

    private fun apply(p: ReaderPrefs) {
        val app = appRef ?: return
        val fontChanged = p.fontIdx != prefs.fontIdx
        // Keep the position as a char offset so the relayout lands on the
        // same place in the book.
        resumeOffset = position() ?: resumeOffset
        prefs = p
        ReaderPrefs.save(app.context, p, doc.kind)
        // Clearing the key makes the next draw lay the book out again.
        laidOutFor = ""
        if (fontChanged) pendingFont = p.fontIdx
    }

    /** Where the reader is, in characters — a place in the book that
     *  survives a relayout. */
    private fun position(): Int? =
        if (scrolls()) topLine()?.start else pages.getOrNull(page)?.charStart

    // ── Analysis ──────────────────────────────────────────────────────

    /** Attach the layer's words and furigana to one paragraph. */
    internal fun analyse(p: Para) {
        if (p.analysed) return
        val layer = xrt
        val spans = layer?.cues?.getOrNull(p.idx)?.words?.toList() ?: emptyList()
        val starts = IntArray(spans.size)
        var acc = 0
        // Each token starts where the previous surfaces end, so the token surfaces are taken to
        // spell out the paragraph text in order. For example, surfaces of length 2, 1 and 3 give
        // starts 0, 2 and 3.
        spans.forEachIndexed { i, s -> starts[i] = acc; acc += s.surface.length }
        val furi = ArrayList<Span>()
        val own = p.ruby.map { Span(p.offset + it.start, p.offset + it.end, it.reading) }
        furi.addAll(own)
        spans.forEachIndexed { i, s ->
            for (f in s.furigana) {
                // Furigana indices are relative to their word. With paragraph offset 100, word
                // start 2, charIdx 0 and charCount 2, the span is 102 until 104 in the whole-book
                // string.
                val st = p.offset + starts[i] + f.charIdx
                val en = st + f.charCount
                // The book's own ruby wins over a word's reading.
                if (own.none { it.start < en && st < it.end }) furi.add(Span(st, en, f.reading))
            }
        }
        furi.sortBy { it.start }
        // The layer may have been swapped by a dictionary rebuild while this ran. The result is
        // then dropped, so a paragraph never holds words from one layer next to furigana or starts
        // from another.
        if (xrt !== layer) return
        p.wordStarts = starts
        p.furi = furi
        // `words` last: it is what `analysed` reads.
        p.words = spans
    }

    /** Rebuild the layer when the dictionaries have changed, off the draw
     *  thread, and not while a word is selected. */
    private fun relayerIfDictionariesChanged() {
        val gen = ReadingLayer.generation
        if (gen == layerGen) return
        // Resetting the layer nulls every paragraph's words, and the selection and card hold word
        // indices into them. The rebuild therefore waits until nothing is selected.
        if (card != null || sel != null) return
        val w = whole ?: return
        // Only one rebuild thread runs at a time. Later frames return here until it clears the
        // flag.
        if (!relayering.compareAndSet(false, true)) return
        thread(name = "reader-relayer") {
            try {
                val hadLayer = xrt != null
                val layer = ReadingLayer.analyzeParagraphs(w.entries.map { it.text }, doc.id)
                // Reset, don't drop: each paragraph is analysed again as
                // its page comes into view.
                xrt = layer
                for (p in paras) { p.words = null; p.furi = emptyList(); p.wordStarts = IntArray(0) }
                layerGen = gen
                analysing = -1
                Diag.crumb("reader", "layer rebuilt for dictionary generation $gen")
                // Say once when the dictionary first arrives.
                if (!hadLayer && layer != null) Diag.toast("Dictionary ready", true)
            } catch (e: Exception) {
                Diag.report("reader:relayer", e, doc.id)
                // A failed rebuild still records the generation, so it is not retried every frame
                // until the dictionaries change again.
                layerGen = gen
            } finally {
                relayering.set(false)
            }
        }
    }

    /** Analyse the paragraphs of the page under the reader, once per page. */
    private fun ensureAnalysed(pageIdx: Int) {
        // Set before the thread starts, so the per-frame call spawns one analysis per page. layout
        // and relayer reset it to -1 to force another pass.
        if (analysing == pageIdx) return
        analysing = pageIdx
        thread(name = "reader-analyse") {
            val pg = pages.getOrNull(pageIdx) ?: return@thread
            if (pg.lastLine < pg.firstLine) return@thread
            val ls = lines
            val first = paraAt(ls[pg.firstLine].start)
            // Takes the paragraph of the page's last character. An empty last line uses its own
            // start.
            val last = paraAt((ls[pg.lastLine].end - 1).coerceAtLeast(ls[pg.lastLine].start))
            for (pi in first..last) paras.getOrNull(pi)?.let { analyse(it) }
        }
    }

    // ── Input ─────────────────────────────────────────────────────────

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        relayerIfDictionariesChanged()
        // Hold the article's audio while a card is open over it.
        val hold = card != null && audioTrack != null
        if (hold != holdingAudio) {
            holdingAudio = hold
            NewsAudio.hold(hold)
        }
        for (a in actions) {
            if (settingsOpen) {
                if (a == Action.BACK || a == Action.MENU) settingsOpen = false
                continue
            }
            if (card != null) {
                when (a) {
                    Action.BACK -> {
                        // BACK closes an open explanation first, then the card. Returning drops
                        // the rest of this frame's actions.
                        if (ai.open) ai.clear() else closeCard()
                        return
                    }
                    Action.LEFT -> stepWord(-1)
                    Action.RIGHT -> stepWord(1)
                    // While an explanation is shown, up/down scroll it.
                    Action.UP -> if (ai.text != null) ai.scrollBy(-3) else selectSlice(sliceIdx - 1)
                    Action.DOWN -> if (ai.text != null) ai.scrollBy(3) else selectSlice(sliceIdx + 1)
                    Action.SELECT, Action.MINE -> mine()
                    Action.MENU, Action.EDIT -> {
                        val current = appRef
                        if (current != null && ai.available(current)) explain()
                    }
                    else -> {}
                }
                continue
            }
            when (a) {
                Action.BACK -> { save(); app.goBack(); return }
                Action.LEFT, Action.UP, Action.PREV_CUE, Action.REWIND -> turn(-1)
                Action.RIGHT, Action.DOWN, Action.NEXT_CUE, Action.FORWARD -> turn(1)
                Action.SELECT -> firstWordOnPage()?.let { select(it.first, it.second) }
                Action.MENU -> settingsOpen = true
                else -> {}
            }
        }
    }

    private fun turn(dir: Int) {
        if (pages.isEmpty()) return
        closeCard()
        val np = page + dir
        if (np in pages.indices) { page = np; save() }
    }

    /** The line at the start of the viewport — scroll mode's cursor, and
     *  where progress is read from. */
    private fun topLine(): Line? {
        if (lines.isEmpty()) return null
        val along = if (prefs.vertical) scrollX else (appRef?.scrollY ?: 0f)
        // With scrollY 450 and pitch 45, the top line is 10, clamped into the line list.
        return lines[(along / pitch).toInt().coerceIn(0, lines.size - 1)]
    }

    private fun save() {
        val app = appRef ?: return
        position()?.let { doc.saveProgress(app, it) }
    }

    /** The paragraph an absolute position sits in. */
    internal fun paraAt(abs: Int): Int {
        val ps = paras
        var lo = 0; var hi = ps.size - 1
        // Finds the last paragraph whose offset is at or before abs. The mid is rounded up so that
        // lo = mid always moves. With offsets 0, 10 and 25, abs 12 gives 1. With no paragraphs, or
        // abs before the first offset, the result is 0.
        while (lo < hi) { val mid = (lo + hi + 1) / 2; if (ps[mid].offset <= abs) lo = mid else hi = mid - 1 }
        return lo
    }

    /** The word under a position, if its paragraph has been analysed. */
    private fun wordAt(abs: Int): Pair<Int, Int>? {
        if (paras.isEmpty()) return null
        val pi = paraAt(abs)
        val p = paras[pi]
        val rel = abs - p.offset
        val spans = p.words ?: return null
        if (rel !in p.text.indices || spans.isEmpty()) return null
        val starts = p.wordStarts
        val wi = starts.indexOfLast { it <= rel }
        if (wi < 0) return null
        return pi to wi
    }

    /** Whether a word has a dictionary entry to open a card for. */
    private fun isDictWord(p: Para, wi: Int): Boolean {
        val w = p.words?.getOrNull(wi) ?: return false
        return w.dictIdx >= 0
    }

    /** First word on the page that has a dictionary entry. */
    private fun firstWordOnPage(): Pair<Int, Int>? {
        val pg = pages.getOrNull(page) ?: return null
        if (pg.lastLine < pg.firstLine) return null
        // Starts one before the page's first character, because nextDictWord steps before it
        // tests.
        return nextDictWord(lines[pg.firstLine].start - 1, 1,
            lines[pg.firstLine].start, lines[pg.lastLine].end)
    }

    /** Next word with a dictionary entry after (dir=1) or before (dir=-1)
     *  abs, within [from, to). */
    private fun nextDictWord(abs: Int, dir: Int, from: Int, to: Int): Pair<Int, Int>? {
        var a = abs
        while (true) {
            a += dir
            if (a < from || a >= to) return null
            val hit = wordAt(a) ?: continue
            val p = paras[hit.first]
            val startAbs = p.offset + p.wordStarts[hit.second]
            // Going forward, a word is only taken at its first character. This skips the rest of
            // the current word and any word that began before the range.
            if (dir > 0 && startAbs != a) continue
            if (isDictWord(p, hit.second)) return hit
            // Going back, the search jumps to the word's start, so the next step lands before it
            // instead of rescanning its characters.
            if (dir < 0) a = startAbs
        }
    }

    // ── Selection ─────────────────────────────────────────────────────

    /** Step to the next word with a dictionary entry on the page, searching
     *  from the far side of the current word. */
    private fun stepWord(dir: Int) {
        val s = sel ?: return
        val pg = pages.getOrNull(page) ?: return
        val from = lines[pg.firstLine].start
        val to = lines[pg.lastLine].end
        // Searching from the selection's far edge keeps the current word from being found again.
        val at = if (dir > 0) s.end - 1 else s.start
        val hit = nextDictWord(at, dir, from, to) ?: return
        select(hit.first, hit.second)
    }

    private fun select(pi: Int, wi: Int) {
        val p = paras[pi]
        val w = p.words?.getOrNull(wi) ?: return
        val abs = p.offset + p.wordStarts[wi]
        sel = Sel(pi, wi, abs, abs + w.surface.length)
        ai.clear()
        cardBelow = null
        mineState = 0; mineMsg = ""
        val rs = p.wordStarts[wi]; val re = rs + w.surface.length
        slices = try {
            ReadingLayer.slices(doc.id)?.enumerate(p.text, rs, re) ?: emptyList()
        } catch (e: Exception) { Diag.report("reader:slices", e); emptyList() }
        sliceIdx = 0

        // The sentence the word sits in, within its paragraph.
        val t = p.text
        // Walks back to just after the previous terminator or newline. It then walks forward to
        // the next terminator and includes it. In "あ。いう？え", selecting "う" gives the range 2 until
        // 5, which is "いう？".
        var a = rs; while (a > 0 && t[a - 1] !in "。！？!?\n") a--
        var b = re; while (b < t.length && t[b] !in "。！？!?") b++
        if (b < t.length) b++
        sentence = (p.offset + a) until (p.offset + b)

        card = cardFor(p, wi)
    }

    /** Switch the card to another slice around the selected word. */
    private fun selectSlice(i: Int) {
        val s = sel ?: return
        if (i !in slices.indices || i == sliceIdx) return
        sliceIdx = i
        ai.clear()
        mineState = 0
        card = cardFor(paras[s.para], s.word)
    }

    private fun closeCard() {
        sel = null; card = null
        slices = emptyList()
        sentence = null
        ai.clear()
        cardBelow = null
        mineState = 0
    }

    private fun cardFor(p: Para, wi: Int): DictCard.Entry? {
        val spans = p.words ?: return null
        val w = spans.getOrNull(wi) ?: return null
        val dict = xrt?.dict
        val sl = slices.getOrNull(sliceIdx)
        return when {
            // Slice 0 stands for the word itself and uses its dictionary entry. Only a later slice
            // shows the slice's own entry.
            sl != null && sliceIdx > 0 -> DictCard.entryFor(sl)
            w.dictIdx >= 0 && dict != null && w.dictIdx < dict.size ->
                DictCard.entryFor(dict[w.dictIdx], w.surface, w.inflection, w.furigana)
            else -> null
        }
    }

    // ── Report ────────────────────────────────────────────────────────

    internal fun flagCurrent() {
        // flagState is 0 idle, 1 sending, 2 sent and 3 failed. A second report is ignored while
        // one is in flight.
        if (flagState == 1) return
        val app = appRef ?: return
        val api = app.api ?: run { Diag.toast("No server to report to"); return }
        val s = sel ?: return
        val e = card ?: return
        val p = paras.getOrNull(s.para) ?: return
        val wi = p.words ?: return
        val dict = xrt?.dict
        // Full context: the paragraph, the word's place in it and every word.
        val offsetInPara = p.wordStarts.getOrNull(s.word) ?: 0
        val payload = JSONObject().apply {
            put("app_version", BuildConfig.VERSION_NAME)
            put("engine_version", xrt?.version ?: 0)
            put("item_id", doc.id)
            put("season", 0)
            put("episode", p.chapter)
            // The paragraph index travels in the cue field and the chapter in episode, with season
            // fixed at 0.
            put("cue_start_ms", p.idx.toLong())
            put("cue_text", p.text)
            put("surface", e.surface)
            put("span_start", offsetInPara)
            put("span_end", offsetInPara + e.surface.length)
            put("base", e.term)
            put("reading", e.reading)
            put("inflection", e.inflection)
            put("jlpt", e.jlpt)
            put("from_series", e.series)
            put("meanings", JSONArray(e.meanings))
            put("slices", JSONArray(slices.map { it.surface }))
            put("words", JSONArray().apply {
                for (w in wi) {
                    if (w.surface.isBlank()) continue
                    val entry = if (dict != null) dict.getOrNull(w.dictIdx) else null
                    put(JSONObject()
                        .put("surface", w.surface)
                        .put("base", entry?.term ?: "")
                        .put("reading", w.reading)
                        .put("inflection", w.inflection)
                        .put("freq", entry?.freq ?: 0)
                        .put("series", entry?.series ?: false))
                }
            })
        }
        flagState = 1
        thread(name = "flag-report") {
            val ok = try { api.reportEngineFlag(payload) } catch (ex: Exception) {
                Diag.report("flag:send", ex); false
            }
            flagState = if (ok) 2 else 3
            Diag.crumb("flag", "reader reported ${e.surface} → ${e.term} (${if (flagState == 2) "ok" else "failed"})")
        }
    }

    // ── Mine ──────────────────────────────────────────────────────────

    private fun mine() {
        val app = appRef ?: return
        val e = card ?: return
        val s = sel ?: return
        if (mineState == 1) return
        // mineState is 0 idle, 1 adding, 2 added and 3 failed. drawCard turns these into the
        // button labels.
        if (!app.anki.isAvailable()) { mineState = 3; mineMsg = "!"; Diag.toast("AnkiDroid is not installed"); return }
        if (!app.anki.hasPermission()) {
            // The permission request needs the Activity and runs on the main thread. This attempt
            // counts as failed, and mining is tried again after the grant.
            app.onMainThread?.invoke(Runnable { (app.context as? Activity)?.let { app.anki.requestPermission(it) } })
            mineState = 3; mineMsg = "!"
            return
        }

        val p = paras[s.para]
        val spans = p.words ?: return
        val range = sentence ?: (s.start until s.end)
        // range is inclusive, hence last + 1. The sentence falls back to the selected word alone.
        val sentText = text.substring(range.first, range.last + 1).trim()
        // Keeps every word that overlaps the sentence, including one cut by its edges.
        val sentWords = spans.withIndex().filter { (i, w) ->
            val a = p.offset + p.wordStarts[i]; a < range.last + 1 && a + w.surface.length > range.first
        }.map { it.value }

        // Reading: prefer the parser's furigana string, fall back to
        // the card's reading, then the term.
        val reading = ReadingUtils.buildFuriganaReading(e.term, e.furigana)
            .ifEmpty { if (e.reading.isEmpty()) e.term else e.reading }

        val chapterTitle = whole?.chapterTitles?.getOrNull(p.chapter)?.takeIf { it.isNotBlank() }
        val data = AnkiHelper.CardData(
            expression = e.term,
            reading = reading,
            meaning = e.meanings.joinToString("; "),
            sentence = sentText,
            source = listOfNotNull(doc.title(), chapterTitle).distinct().joinToString(" · "),
            jlpt = e.jlpt,
            sentenceFurigana = ReadingUtils.buildFuriganaSentence(sentWords))

        mineState = 1; mineMsg = "…"
        thread(name = "reader-mine") {
            MineCardAction(app, data, this, e)()
            Diag.crumb("reader", "mined ${e.term} (${if (mineState == 2) "ok" else "failed"})")
        }
    }

    /** Ask the AI about the selected word in its sentence, with the
     *  surrounding sentences as context. */
    private fun explain() {
        val app = appRef ?: return
        ai.toggle(app) {
            val s = sel ?: return@toggle null
            val p = paras[s.para]
            val para = sentence ?: (s.start until s.end)
            CardAi.Ask(
                sentence = text.substring(para.first, para.last + 1).trim(),
                context = sentencesAround(p.text, para.first - p.offset, para.last + 1 - p.offset),
                word = card?.term,
                source = if (doc.kind == ReaderPrefs.Kind.ARTICLE) Ai.Source.ARTICLE else Ai.Source.BOOK,
                title = doc.title())
        }
    }

    /** Up to three sentences either side of a span, within one paragraph. */
    private fun sentencesAround(para: String, a: Int, b: Int): String {
        val term = "。！？!?\n"
        var i = a.coerceIn(0, para.length)
        // Each round steps over one terminator and back to the start of the sentence before it,
        // stopping at the paragraph start.
        repeat(AI_SENTENCES_AROUND) { if (i > 0) { i--; while (i > 0 && para[i - 1] !in term) i-- } }
        // The end never falls before the start, even if b is out of range.
        var j = b.coerceIn(i, para.length)
        repeat(AI_SENTENCES_AROUND) {
            if (j < para.length) {
                while (j < para.length && para[j] !in term) j++
                if (j < para.length) j++
            }
        }
        return para.substring(i, j).trim()
    }

    // ── Layout ────────────────────────────────────────────────────────

    /** Continuous scrolling instead of pages. */
    private fun scrolls() = !prefs.paginate

    private fun gap() = prefs.lineGap + if (prefs.furigana) 0.45f else 0f

    private fun maxScrollX(rc: RC): Float =
        (lines.size * pitch - (rc.w - margin * 2)).coerceAtLeast(0f)

    /** Latin-like characters: below the CJK blocks and not whitespace,
     *  plus the long dashes. */
    private fun isLatin(c: Char) = c.code < 0x2E80 && !c.isWhitespace() || c in "—―"

    /** Characters drawn turned 90° in vertical columns. */
    private fun rotated(c: Char) = isLatin(c) || c in "ー〜～…‥（）「」『』〈〉《》【】［］｛｝〔〕―－–"
    private fun isSmallKana(c: Char) = c in "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ"
    private fun isVertPunct(c: Char) = c in "。、，．"

    /** Width a character takes along the line: measured in horizontal
     *  text; one em in vertical text, except Latin, which is measured. */
    private fun advance(rc: RC, c: Char): Float = advances.getOrPut(c) {
        if (prefs.vertical) {
            if (isLatin(c)) rc.measureText(c.toString(), size) else size.toFloat()
        } else rc.measureText(c.toString(), size)
    }

    private fun noLineStart(c: Char) =
        c in "。、，．！？!?」』）〕］｝〉》・ー〜～…‥ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ"
    private fun noLineEnd(c: Char) = c in "「『（〔［｛〈《"

    /** Lay the book out into lines (columns when vertical). Each paragraph
     *  is broken against the measured advances, keeping the characters
     *  above off a line's start or end, and a paragraph's lines are
     *  contiguous from its offset so absolute positions stay valid. The
     *  lines are then cut into pages that never cross a chapter start. */
    private fun layout(rc: RC, maxLen: Float, pageExtent: Float) {
        val w = whole ?: return
        val key = "$size/${prefs.fontIdx}/${prefs.vertical}"
        if (advKey != key) { advances.clear(); advKey = key }
        val t0 = System.currentTimeMillis()

        val text = StringBuilder(w.charCount + 16)
        val out = ArrayList<Line>(w.charCount / 30 + 16)
        val chapOf = ArrayList<Int>()
        val chapterStarts = HashSet<Int>() // line indices where a chapter begins
        var prevChap = -1
        for (p in paras) {
            // Lines are built from positions in this string, while words and selections use
            // p.offset. The two agree only while each paragraph's offset equals its start here,
            // which is the earlier text plus one newline per earlier paragraph.
            val base = text.length
            text.append(p.text)
            if (p.chapter != prevChap) { chapterStarts.add(out.size); prevChap = p.chapter }
            var s = 0
            var x = 0f
            var i = 0
            while (i < p.text.length) {
                val c = p.text[i]
                val adv = advance(rc, c)
                // Breaks only when the line already holds a character (i > s). A single character
                // wider than maxLen therefore still takes a line of its own, and the loop always
                // advances.
                if (x + adv > maxLen && i > s) {
                    var br = i
                    if (noLineStart(c)) {
                        // Keep the run that may not start a line on this one.
                        br = i + 1
                        while (br < p.text.length && noLineStart(p.text[br])) br++
                    } else if (noLineEnd(p.text[i - 1]) && i - 1 > s) br = i - 1
                    out.add(Line(base + s, base + br))
                    chapOf.add(p.chapter)
                    s = br; x = 0f; i = br
                    continue
                }
                x += adv; i++
            }
            out.add(Line(base + s, base + p.text.length))
            chapOf.add(p.chapter)
            // The newline belongs to no line, so paragraphs never share a line. An empty paragraph
            // still adds one empty line at its offset.
            text.append('\n')
        }
        this.text = text.toString()

        // Empty lines at the top make room for the article header.
        headerLines = headerSlots(rc)
        // Header placeholder lines are empty slices at 0 and take the first headerLines line
        // indices. Page 0 therefore starts with room for the header.
        for (li in 0 until headerLines) { out.add(0, Line(0, 0)); chapOf.add(0, 0) }
        lines = out

        val pg = ArrayList<Page>()
        if (scrolls()) {
            if (out.isNotEmpty()) pg.add(Page(0, out.size - 1, out[0].start, chapOf[0]))
        } else {
            // Whole lines per page, rounded down, at least one. With an extent of 900 and pitch
            // 78, that is 11.
            val perPage = (pageExtent / pitch).toInt().coerceAtLeast(1)
            var s = 0
            while (s < out.size) {
                // Never spill across a chapter break.
                var e = (s + perPage - 1).coerceAtMost(out.size - 1)
                // A page is cut short before any later line that starts a chapter. The page's own
                // first line may be a chapter start.
                for (j in s + 1..e) if (j in chapterStarts) { e = j - 1; break }
                pg.add(Page(s, e, out[s].start, chapOf[s]))
                s = e + 1
            }
        }
        // An empty book still gets one page, with lastLine -1, so pages[page] is always valid.
        // Every reader of a page checks lastLine < firstLine before indexing lines.
        if (pg.isEmpty()) pg.add(Page(0, -1, 0, 0))
        pages = pg
        // The last page starting at or before the resume point. With charStarts 0, 800 and 1600
        // and a resume offset of 1000, this gives page 1.
        page = pages.indexOfLast { it.charStart <= resumeOffset }.coerceAtLeast(0)
        if (scrolls()) {
            val line = if (resumeOffset > 0)
                out.indexOfFirst { it.end > resumeOffset }.coerceAtLeast(0) else 0
            if (prefs.vertical) scrollX = line * pitch else appRef?.scrollY = line * pitch
        }
        // Lines have changed, so the per-page advances must be rebuilt even for the same page
        // index.
        geomKey = ""
        analysing = -1 // the current page changed; let it be ensured afresh
        Diag.crumb("reader", "laid out ${lines.size} ${if (prefs.vertical) "columns" else "lines"}, " +
            "${pages.size} pages in ${System.currentTimeMillis() - t0} ms")
    }

    /** How many lines the article header (image, audio bar, byline) takes
     *  above the text; computed from what [drawHeader] draws. */
    private fun headerSlots(rc: RC): Int {
        if (prefs.vertical) return 0
        val h = header ?: return 0
        var px = 0f
        // The image is sized to the text width at 16:9, the same as the placeholder drawHeader
        // shows.
        if (h.imageOf != null) px += (rc.w - margin * 2) * 9f / 16f + rc.dp(12f)
        if (h.audioOf != null) px += rc.dp(52f) + rc.dp(12f)
        if (h.byline.isNotEmpty()) px += rc.textHeight(rc.sp(12)) + rc.dp(10f)
        // Rounded up to whole lines. With 300 px of header and a pitch of 45, that is 7 lines.
        return if (px <= 0f) 0 else ceil(px / pitch).toInt()
    }

    /** Cumulative advances for each line of the current page, built once
     *  per page and layout. */
    private fun ensureGeometry(rc: RC) {
        val key = "$page/$laidOutFor"
        if (geomKey == key) return
        val pg = pages[page]
        val cum = ArrayList<FloatArray>()
        if (pg.lastLine >= pg.firstLine) {
            for (li in pg.firstLine..pg.lastLine) {
                val ln = lines[li]
                val xs = FloatArray(ln.end - ln.start + 1)
                var x = 0f
                // xs[k] is the advance of the first k characters. Advances 20, 20 and 10 give 0,
                // 20, 40 and 50.
                for (c in ln.start until ln.end) { x += advance(rc, text[c]); xs[c - ln.start + 1] = x }
                cum.add(xs)
            }
        }
        lineCum = cum
        geomKey = key
    }

    // ── Draw ──────────────────────────────────────────────────────────

    override fun draw(app: App, rc: RC) {
        animTime += 0.016f
        if (pendingFont >= 0) {
            // Cleared before the load, so a failing font is not retried every frame.
            val want = pendingFont; pendingFont = -1
            try { app.loadSdfAtlas(want); rc.sdfAtlas = app.sdfAtlas }
            catch (e: Exception) { Diag.report("reader:font", e) }
            // Advances depend on the face, so both the cache and the layout are rebuilt.
            advances.clear(); advKey = ""
            laidOutFor = ""
        }

        rc.bg()
        size = rc.sp(prefs.fontSize)
        margin = rc.dp(prefs.margin.toFloat())
        topBar = rc.dp(40f)
        bottomBar = rc.dp(36f)
        // A size of 40 with lineGap 1.5 and furigana on gives 40 × 1.95 = 78 px per line or
        // column.
        pitch = size * gap()

        val vertical = prefs.vertical
        val avail: Float
        val inset: Float
        if (vertical) {
            avail = rc.h - topBar - bottomBar
            inset = margin
        } else {
            avail = rc.w
            inset = margin * 2
        }
        val maxLen = avail - inset
        val pageExtent = if (vertical) rc.w - margin * 2 else (rc.h - topBar - bottomBar - margin)
        pageTop = topBar + margin / 2f

        val w = whole
        val err = error
        if (err != null) {
            rc.text("Couldn't open this book: $err", margin, rc.h / 2f, rc.sp(16), 0.9f, 0.3f, 0.3f)
        } else if (w == null) {
            rc.text("Opening…", margin, rc.h / 2f, rc.sp(16), rc.dimR, rc.dimG, rc.dimB)
            rc.spinner(rc.w / 2f, rc.h / 2f + rc.dp(40f), animTime)
        } else {
            // Every input that changes line breaks or paging is in this key, so a change to any of
            // them lays the book out again.
            val key = "${rc.w}x${rc.h}/$size/${prefs.fontIdx}/${prefs.margin}/${prefs.lineGap}/${prefs.furigana}/$vertical/${prefs.paginate}"
            if (laidOutFor != key) { layout(rc, maxLen, pageExtent); laidOutFor = key }
            ensureGeometry(rc)

            ensureAnalysed(page)

            if (vertical) drawPageVertical(rc)
            else drawPage(rc)

            if (scrolls() && vertical) {
                app.contentHeight = 0f
                if (flingX != 0f) {
                    // One 16 ms step per frame, with 8% decay each frame. The fling stops below 20
                    // px per second.
                    scrollX += flingX * 0.016f
                    flingX *= 0.92f
                    if (abs(flingX) < 20f) flingX = 0f
                }
                scrollX = scrollX.coerceIn(0f, maxScrollX(rc))
            } else if (scrolls()) {
                // The content height spans every line, so the app's vertical scroll reaches the
                // last one.
                app.contentHeight = pageTop + lines.size * pitch + bottomBar + margin
                // Background bars over the scrolled text keep the top and
                // bottom readouts readable.
                rc.solid(0f, 0f, rc.w, topBar, rc.bgR, rc.bgG, rc.bgB)
                rc.solid(0f, rc.h - bottomBar, rc.w, bottomBar, rc.bgR, rc.bgG, rc.bgB)
            }

            // Heading: the chapter title, else the book's.
            val pg = pages[page]
            val chapTitle = w.chapterTitles.getOrNull(pg.chapter)?.takeIf { it.isNotBlank() } ?: doc.title()
            rc.textClipped(chapTitle, rc.dp(56f), rc.dp(26f), rc.sp(12),
                rc.w * 0.55f, rc.dimR, rc.dimG, rc.dimB)
            // Progress is read off the start of the viewport in scroll mode.
            val posAt = (if (scrolls()) topLine() else null)?.start ?: pg.charStart
            // Multiplied as a Long so that large books cannot overflow. A position of 50,000 in
            // 200,000 characters gives 25%.
            val pct = if (w.charCount > 0) (posAt * 100L / w.charCount).toInt() else 0
            val progress = if (scrolls()) "$pct%"
            else "${page + 1} / ${pages.size}   ·   $pct%"
            rc.text(progress, rc.w - margin - rc.measureText(progress, rc.sp(12)),
                rc.h - rc.dp(12f), rc.sp(12), rc.dimR, rc.dimG, rc.dimB)

            if (xrt == null && DictInstall.waitingLine() != null) {
                rc.textClipped("Dictionary: ${DictInstall.shortStatus()}",
                    margin, rc.h - rc.dp(12f), rc.sp(12),
                    0.5f * rc.w, rc.dimR, rc.dimG, rc.dimB)
            }

            card?.let { drawCard(app, rc, it) }
        }

        rc.tappable(0f, 0f, rc.dp(72f), topBar, Layer.CHROME) { save(); app.goBack() }
        rc.text("←", rc.dp(16f), rc.dp(28f), rc.sp(18), rc.dimR, rc.dimG, rc.dimB)
        val bg = rc.dp(44f)
        val bx = rc.w - rc.dp(16f) - bg
        // Full titlebar height, with some slack either side of the burger.
        rc.tappable(bx - rc.dp(8f), 0f, bg + rc.dp(24f), topBar, Layer.CHROME) { settingsOpen = !settingsOpen }
        rc.burger(bx, rc.dp(6f), bg, topBar - rc.dp(12f), settingsOpen)
        if (settingsOpen) ReaderSheet.draw(rc, prefs, topBar, app.sdfFontLabels, { apply(it) }) { settingsOpen = false }
    }

    /** Horizontal text: the current page (or, in scroll mode, every line
     *  that is on screen), with the sentence and word highlights, furigana
     *  and a tap target per dictionary word. */
    private fun drawPage(rc: RC) {
        val pg = pages[page]
        if (pg.lastLine < pg.firstLine) return
        val textAscent = rc.textAscent(size)
        val furiSize = (size * 0.5f).toInt().coerceAtLeast(8)
        val rubyLift = rc.textHeight(size) * 0.62f
        val s = sel
        val sentence = this.sentence

        // Clamped so that positions at or past the line's end map to its last advance.
        fun xAt(xs: FloatArray, ln: Line, abs: Int) = margin + xs[(abs - ln.start).coerceIn(0, xs.size - 1)]

        rc.tappable(0f, pageTop, rc.w, rc.h - pageTop) { if (card != null) closeCard() }
        val scrollOffset = if (scrolls()) appRef?.scrollY ?: 0f else 0f
        var y = pageTop - scrollOffset
        if (headerLines > 0 && pg.firstLine == 0) drawHeader(rc, y)
        for (li in pg.firstLine..pg.lastLine) {
            // Off-screen lines are skipped but still advance y, which keeps later lines in place.
            if (y + pitch < 0f || y > rc.h) { y += pitch; continue }
            val ln = lines[li]
            val xs = lineCum[li - pg.firstLine]
            val base = y + textAscent
            val glyphTop = base - textAscent
            val glyphH = rc.textHeight(size)
            if (sentence != null && sentence.first < ln.end && sentence.last + 1 > ln.start) {
                val a = max(sentence.first, ln.start)
                val b = min(sentence.last + 1, ln.end)
                rc.solid(xAt(xs, ln, a), glyphTop, xAt(xs, ln, b) - xAt(xs, ln, a), glyphH,
                    rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.1f)
                rc.solid(xAt(xs, ln, a), glyphTop + glyphH - rc.dp(1.5f), xAt(xs, ln, b) - xAt(xs, ln, a), rc.dp(1.5f),
                    rc.dimR, rc.dimG, rc.dimB, 0.8f)
            }
            if (s != null && s.start < ln.end && s.end > ln.start) {
                val a = max(s.start, ln.start)
                val b = min(s.end, ln.end)
                if (rc.eink) {
                    rc.border(xAt(xs, ln, a) - 1f, glyphTop, xAt(xs, ln, b) - xAt(xs, ln, a) + 2f, glyphH, 2f,
                        rc.textR, rc.textG, rc.textB)
                } else {
                    rc.solid(xAt(xs, ln, a), glyphTop, xAt(xs, ln, b) - xAt(xs, ln, a), glyphH,
                        rc.accentR, rc.accentG, rc.accentB, 0.35f)
                }
            }
            val pi0 = paraAt(ln.start)
            if (paras[pi0].heading) {
                rc.text(text.substring(ln.start, ln.end), margin, base, size, rc.accentR, rc.accentG, rc.accentB)
            } else {
                rc.text(text.substring(ln.start, ln.end), margin, base, size, rc.textR, rc.textG, rc.textB)
            }
            val piEnd = paraAt((ln.end - 1).coerceAtLeast(ln.start))
            for (pi in pi0..piEnd) {
                val p = paras[pi]
                val words = p.words ?: continue
                if (prefs.furigana) {
                    for (sp in p.furi) {
                        if (sp.end > ln.start && sp.start < ln.end) {
                            val a = max(sp.start, ln.start)
                            val b = min(sp.end, ln.end)
                            if (b > a) {
                                val x0 = xAt(xs, ln, a)
                                val ww = xAt(xs, ln, b) - x0
                                val fw = rc.measureText(sp.reading, furiSize)
                                // Squeeze a reading wider than its base, down to a floor.
                                val scale = if (fw > ww) (ww / fw).coerceAtLeast(0.55f) else 1f
                                rc.sdfTextXScaled(sp.reading, x0 + (ww - fw * scale) / 2f, base - rubyLift,
                                    furiSize.toFloat(), scale, rc.furiR, rc.furiG, rc.furiB)
                            }
                        }
                    }
                }
                words.forEachIndexed { wi, wd ->
                    if (wd.dictIdx >= 0) {
                        val ws = p.offset + p.wordStarts[wi]
                        val we = ws + wd.surface.length
                        if (we > ln.start && ws < ln.end) {
                            val a = max(ws, ln.start)
                            val b = min(we, ln.end)
                            rc.tappable(xAt(xs, ln, a), y, xAt(xs, ln, b) - xAt(xs, ln, a), pitch) {
                                if (card != null) closeCard() else select(pi, wi)
                            }
                        }
                    }
                }
            }
            y += pitch
        }
    }

    /** Vertical text: columns from right to left, glyph by glyph, with
     *  rotated, punctuation and small-kana placement, furigana to the right
     *  of the column, and a tap target per dictionary word. */
    private fun drawPageVertical(rc: RC) {
        val pg = pages[page]
        if (pg.lastLine < pg.firstLine) return
        val em = size.toFloat()
        val furiSize = (size * 0.5f).toInt().coerceAtLeast(8)
        val s = sel
        val sent = sentence
        rc.tappable(0f, pageTop, rc.w, rc.h - pageTop) { if (card != null) closeCard() }
        val top = pageTop
        val shift = if (scrolls()) scrollX else 0f

        fun yAt(ys: FloatArray, ln: Line, abs: Int) = ys[(abs - ln.start).coerceIn(0, ys.size - 1)] + top

        for (li in pg.firstLine..pg.lastLine) {
            val k = li - pg.firstLine
            val ln = lines[li]
            val ys = lineCum[k]
            // Column k's cell sits k + 1 pitches in from the right margin, with the glyph centred
            // in the pitch. With width 1000, margin 20, pitch 60 and em 40, column 0 starts at
            // 930.
            val colX = rc.w - margin - (k + 1) * pitch + (pitch - em) / 2f + shift
            if (pitch + colX < 0f || colX > rc.w) continue
            if (sent != null && sent.first < ln.end && sent.last + 1 > ln.start) {
                val a = max(sent.first, ln.start)
                val b = min(sent.last + 1, ln.end)
                rc.solid(colX, yAt(ys, ln, a), em, yAt(ys, ln, b) - yAt(ys, ln, a),
                    rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.1f)
                rc.solid(colX - rc.dp(2.5f), yAt(ys, ln, a), rc.dp(1.5f), yAt(ys, ln, b) - yAt(ys, ln, a),
                    rc.dimR, rc.dimG, rc.dimB, 0.8f)
            }
            if (s != null && s.start < ln.end && s.end > ln.start) {
                val a = max(s.start, ln.start)
                val b = min(s.end, ln.end)
                if (rc.eink) {
                    rc.border(colX - 1f, yAt(ys, ln, a), em + 2f, yAt(ys, ln, b) - yAt(ys, ln, a), 2f,
                        rc.textR, rc.textG, rc.textB)
                } else {
                    rc.solid(colX, yAt(ys, ln, a), em, yAt(ys, ln, b) - yAt(ys, ln, a),
                        rc.accentR, rc.accentG, rc.accentB, 0.35f)
                }
            }
            val pi0 = paraAt(ln.start)
            val heading = paras[pi0].heading
            val r = if (heading) rc.accentR else rc.textR
            val g = if (heading) rc.accentG else rc.textG
            val b = if (heading) rc.accentB else rc.textB
            for (c in ln.start until ln.end) {
                val ch = text[c]
                val cellTop = yAt(ys, ln, c)
                if (rotated(ch)) {
                    rc.sdfGlyphRot90(ch.code, colX, cellTop, em, em, r, g, b)
                } else if (isVertPunct(ch)) {
                    // Punctuation sits in the top-right corner of its cell.
                    rc.sdfGlyph(ch.code, colX + em * 0.62f, cellTop + em * 0.86f - em * 0.62f, em, r, g, b)
                } else if (isSmallKana(ch)) {
                    rc.sdfGlyph(ch.code, colX + em * 0.1f, cellTop + em * 0.76f, em, r, g, b)
                } else {
                    rc.sdfGlyph(ch.code, colX, cellTop + em * 0.86f, em, r, g, b)
                }
            }
            val piEnd = paraAt((ln.end - 1).coerceAtLeast(ln.start))
            for (pi in pi0..piEnd) {
                val p = paras[pi]
                val words = p.words ?: continue
                if (prefs.furigana) {
                    for (sp in p.furi) {
                        if (sp.end <= ln.start || sp.start >= ln.end) continue
                        val a = max(sp.start, ln.start)
                        val bb = min(sp.end, ln.end)
                        if (bb > a) {
                            val y0 = yAt(ys, ln, a)
                            val hh = yAt(ys, ln, bb) - y0
                            val n = sp.reading.length
                            // Reading glyphs shrink to fit the base's height, never above
                            // furiSize, and the run is centred along it.
                            val cell = min(furiSize.toFloat(), hh / n)
                            var yy = y0 + (hh - n * cell) / 2f
                            for (rch in sp.reading) {
                                rc.sdfGlyph(rch.code, colX + 0.98f * em, yy + cell * 0.86f, cell,
                                    rc.furiR, rc.furiG, rc.furiB)
                                yy += cell
                            }
                        }
                    }
                }
                words.forEachIndexed { wi, wd ->
                    if (wd.dictIdx >= 0) {
                        val ws = p.offset + p.wordStarts[wi]
                        val we = ws + wd.surface.length
                        if (we > ln.start && ws < ln.end) {
                            val a = max(ws, ln.start)
                            val bb = min(we, ln.end)
                            rc.tappable(colX - (pitch - em) / 2f, yAt(ys, ln, a), pitch,
                                yAt(ys, ln, bb) - yAt(ys, ln, a)) {
                                if (card != null) closeCard() else select(pi, wi)
                            }
                        }
                    }
                }
            }
        }
    }

    /** The article header above the text: image, audio bar, byline. */
    private fun drawHeader(rc: RC, top: Float) {
        val h = header ?: return
        val app = appRef ?: return
        val w = rc.w - margin * 2
        var y = top
        val image = h.imageOf
        if (image != null) {
            uploadHeaderImage(app)
            val s = headerSlot
            if (s != null) {
                // The image height is scaled to the text width, keeping its aspect.
                val dh = s.h * w / s.w
                if (y + dh >= 0f && y <= rc.h) {
                    rc.batch.addQuad(margin, y, w, dh, s.u0, s.v0, s.u1, s.v1, 1f, 1f, 1f, 1f, -2f)
                }
                y += dh + rc.dp(12f)
            } else {
                // Placeholder until the image arrives.
                requestHeaderImage(app, image)
                val ph = 9f * w / 16f
                if (y + ph >= 0f && y <= rc.h) {
                    rc.solid(margin, y, w, ph, rc.panelR, rc.panelG, rc.panelB)
                }
                y += rc.dp(12f) + ph
            }
        }
        if (h.audioOf != null) {
            y = drawAudioBar(rc, app, h, y)
            y += rc.dp(12f)
        }
        if (h.byline.isNotEmpty() && y + rc.dp(20f) >= 0f && y <= rc.h) {
            val sz = rc.sp(12)
            rc.text(h.byline, margin, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
        }
    }

    /** Play button, progress bar with seek targets and clock for the
     *  article's audio. Returns the y below the bar. */
    private fun drawAudioBar(rc: RC, app: App, h: ReaderHeader, top: Float): Float {
        val (src, id) = h.audioOf ?: return top
        val barH = rc.dp(52f)
        if (top + barH < 0f || top > rc.h) return top + barH
        val w = rc.w - margin * 2
        val track = "news:$src/$id"
        // Remembered so update can hold this track and cleanup stops only this track.
        audioTrack = track
        val mine = NewsAudio.trackId == track
        val st = if (mine) NewsAudio.state else NewsAudio.State.IDLE
        val url = "${Config.serverUrl}/api/news/audio/$src/$id.m4a"
        rc.solid(margin, top, w, barH, rc.panelR, rc.panelG, rc.panelB)
        val btnW = rc.dp(52f)
        val focused = rc.focusable("reader_audio", margin, top, btnW, barH, action = AudioFocusAction(track, url, app))
        val r = if (focused) rc.accentR else rc.textR
        val g = if (focused) rc.accentG else rc.textG
        val b = if (focused) rc.accentB else rc.textB
        if (st == NewsAudio.State.PLAYING) {
            // Pause glyph: two bars.
            val bw = rc.dp(4f)
            val bh = rc.dp(16f)
            val cx = margin + btnW / 2f
            val cy = top + barH / 2f
            rc.solid(cx - bw - rc.dp(2f), cy - bh / 2f, bw, bh, r, g, b)
            rc.solid(cx + rc.dp(2f), cy - bh / 2f, bw, bh, r, g, b)
        } else {
            val label = when (st) {
                NewsAudio.State.LOADING -> "…"
                NewsAudio.State.ERROR -> "!"
                else -> "▶"
            }
            val sz = rc.sp(18)
            rc.text(label, margin + (btnW - rc.measureText(label, sz)) / 2f, rc.textMidY(top, barH, sz), sz, r, g, b)
        }
        val barX = margin + btnW
        val barW = w - btnW - rc.dp(14f)
        // The duration is at least 0.1 s, so the progress division never divides by zero.
        val dur = (if (mine && NewsAudio.durationMs > 0) NewsAudio.durationMs / 1000f else h.audioSeconds)
            .coerceAtLeast(0.1f)
        val pos = if (mine) NewsAudio.positionMs / 1000f else 0f
        val by = top + barH / 2f - rc.dp(2f)
        rc.solid(barX, by, barW, rc.dp(4f), rc.dimR, rc.dimG, rc.dimB, 0.4f)
        rc.solid(barX, by, (pos / dur).coerceIn(0f, 1f) * barW, rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
        // The bar is cut into tap targets that seek to their midpoint.
        val segments = 30
        val segW = barW / segments
        for (i in 0 until segments) {
            val at = (i + 0.5f) / segments
            rc.tappable(barX + i * segW, top, segW, barH, action = DrawAudioBarAction(mine, at, dur, track, url, app))
        }
        val tsz = rc.sp(12)
        // 125.7 s reads as "2:05".
        val clock = { sec: Float -> val t = sec.toInt(); "%d:%02d".format(t / 60, t % 60) }
        val time = "${clock(pos)} / ${clock(dur)}"
        rc.text(time, barX + barW - rc.measureText(time, tsz), top + barH - rc.dp(8f), tsz,
            rc.dimR, rc.dimG, rc.dimB)
        return top + barH
    }

    /** Fetch the header image once; it is uploaded on the draw thread. */
    private fun requestHeaderImage(app: App, of: Pair<String, String>) {
        if (headerImgRequested) return
        headerImgRequested = true
        val api = app.api ?: return
        thread(name = "reader-header-img") {
            try {
                HeaderImageAction(api, of, this)()
            } catch (e: Exception) {
                Diag.report("reader:header-img", e)
            }
        }
    }

    /** Upload a fetched header image into the cover atlas texture, scaled
     *  to at most half its size, and remember where it landed. */
    private fun uploadHeaderImage(app: App) {
        val ta: ThumbnailAtlas = app.coverAtlas
        // Until the atlas texture exists, the bitmap stays queued for a later frame.
        if (ta.ownTextureId == 0) return
        val tex = app.texArray.size
        val bmp0 = headerImgPending.poll() ?: return
        // Scaled to at most half the texture side. On a 2048 texture, a 3000×2000 image becomes
        // 1024×682.
        val scale = min(1f, (tex / 2).toFloat() / max(bmp0.width, bmp0.height))
        val bmp1 = if (scale < 1f) {
            Bitmap.createScaledBitmap(bmp0, (bmp0.width * scale).toInt().coerceAtLeast(1),
                (bmp0.height * scale).toInt().coerceAtLeast(1), true).also { bmp0.recycle() }
        } else bmp0
        // The bytes go up as RGBA, 4 per pixel, so the bitmap is first made ARGB_8888.
        val bmp = if (bmp1.config != Bitmap.Config.ARGB_8888) {
            bmp1.copy(Bitmap.Config.ARGB_8888, false).also { bmp1.recycle() }
        } else bmp1
        val w = bmp.width
        val h = bmp.height
        // Images stack down the left edge of the texture. One that does not fit is dropped and
        // leaves headerSlot null, so the placeholder stays and headerImgRequested stops another
        // fetch.
        if (w <= tex && headerShelfY + h <= tex) {
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            bmp.copyPixelsToBuffer(buf)
            buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ta.ownTextureId)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, headerShelfY, w, h,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            // Texture coordinates are the pixel shelf divided by the texture side.
            headerSlot = ReaderHeader.Slot(0f, headerShelfY.toFloat() / tex, w.toFloat() / tex,
                (headerShelfY + h).toFloat() / tex, w, h)
            headerShelfY += h
            bmp.recycle()
            return
        }
        bmp.recycle()
    }

    /** Screen extent of the selected word along the page's cross axis. */
    private fun selectedRange(): Pair<Float, Float>? {
        val s = sel ?: return null
        return spanRange(s.start, s.end)
    }

    /** The whole sentence's extent, from its first line to its last;
     *  horizontal text only. */
    private fun sentenceRange(): Pair<Float, Float>? {
        val r = sentence ?: return null
        if (prefs.vertical) return null
        val a = spanRange(r.first, r.first + 1) ?: return null
        val b = spanRange(r.last, r.last + 1) ?: return null
        return a.first to b.second
    }

    private fun spanRange(start: Int, end: Int): Pair<Float, Float>? {
        val pg = pages.getOrNull(page) ?: return null
        if (pg.lastLine < pg.firstLine) return null
        val li = (pg.firstLine..pg.lastLine).firstOrNull {
            // Only lines on the current page are searched. A span that starts off the page yields
            // null.
            lines[it].start <= start && start < lines[it].end } ?: return null
        val k = li - pg.firstLine
        val scroll = if (scrolls() && !prefs.vertical) (appRef?.scrollY ?: 0f) else 0f
        return if (prefs.vertical) {
            val cum = lineCum[k]
            val ln = lines[li]
            val y0 = pageTop + cum[(start - ln.start).coerceIn(0, cum.size - 1)]
            val y1 = pageTop + cum[(min(end, ln.end) - ln.start).coerceIn(0, cum.size - 1)]
            y0 to y1
        } else {
            // In horizontal text the extent is the line's band, moved by the scroll.
            pageTop + k * pitch - scroll to
            pageTop + (k + 1) * pitch - scroll
        }
    }

    private fun drawCard(app: App, rc: RC, e: DictCard.Entry) {
        // The report state starts afresh when the card shows another term, unless a send is still
        // in flight.
        if (flagStateFor != e.term) { flagStateFor = e.term; if (flagState != 1) flagState = 0 }
        val pad = rc.dp(8f)
        val w = rc.w - rc.dp(40f)
        val x = rc.dp(20f)
        val maxH = rc.h * if (ai.open) 0.62f else 0.52f
        val st = DictCard.Style(rc.sp(24), rc.sp(14), rc.eink, pad, 0.62f, 0.5f)

        val body = ai.body(app)
        val mineLabel = when (mineState) {
            1 -> "…"; 2 -> "A"; 3 -> "!"; else -> "+"
        }
        val showReport = ai.answerShown
        val btns = DictCard.Buttons(
            if (showReport) ai.reportState else flagState, mineLabel,
            mineStrong = mineState == 2,
            ai = ai.available(app), aiStrong = ai.text != null)
        val actions = DictCard.Actions(
            onFlag = DrawCardAction(showReport, this, app),
            onMine = { mine() },
            onAi = { explain() },
            onSlice = { selectSlice(it) })

        val gap = rc.dp(6f)
        // The smallest card: its headword row plus a margin.
        val barH = pad * 2 + rc.textAscent(st.termSize) + rc.textHeight(st.termSize) * 0.62f
        val minH = rc.dp(24f) + barH
        val hit = DictCard.draw(rc, e, slices.map { it.surface }, sliceIdx, st,
            x, w, maxH,
            // Place the card beside the selected word — or beside its
            // sentence when that still leaves enough room.
            fun(wanted: Float): Pair<Float, Float> {
                val top0 = topBar + gap
                val bot0 = rc.h - bottomBar - gap
                val word = selectedRange()
                if (word == null) {
                    val hh = min(wanted, bot0 - top0)
                    return (bot0 - hh) to hh
                }
                val sent = sentenceRange()
                // The card is placed against the sentence when the larger side beyond it still
                // leaves at least 35% of the screen.
                val r = if (sent != null && max(bot0 - sent.second, sent.first - top0) >= rc.h * 0.35f) sent else word
                val (a, b) = r
                val below = bot0 - b
                val above = a - top0
                // The side is chosen once per selection (cardBelow), so a
                // growing card does not jump from one side to the other.
                val spaceBelow = cardBelow ?: (below >= rc.h * 0.62f || below >= above).also { cardBelow = it }
                return if (spaceBelow) {
                    // The card is given at least minH even when the room is smaller, then clamped
                    // onto the screen.
                    val hh = min(wanted, below.coerceAtLeast(minH))
                    (gap + b).coerceIn(top0, bot0 - hh) to hh
                } else {
                    val hh = min(wanted, above.coerceAtLeast(minH))
                    (a - gap - hh).coerceIn(top0, bot0 - hh) to hh
                }
            },
            btns, actions, body, null, true, "book")
        ai.drawn(hit)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────

    override fun cleanup(app: App) {
        save()
        app.onHorizontalScroll = null
        app.onHorizontalFling = null
        // Only stop what this reader started.
        val track = audioTrack
        if (track != null && NewsAudio.trackId == track) NewsAudio.stop()
        if (holdingAudio) { holdingAudio = false; NewsAudio.hold(false) }
        // Restore the default face.
        if (app.sdfFontIdx != 0) {
            // The face at index 0 is loaded back so other screens draw with it.
            try { app.loadSdfAtlas(0) } catch (e: Exception) { Diag.report("reader:font-restore", e) }
        }
    }

    /**
     * start and end are absolute into the whole-book string, with end exclusive.
     */
    private class Sel(val para: Int, val word: Int, val start: Int, val end: Int)
}
