/*
 * Shows the written sections of one loaded JLPT exam as a scrolling page with section tabs, stores
 * picks through JlptSync and runs one timed attempt per block. init fetches the exam on a
 * background thread, and draw lays out the whole page from scratch on every frame. While it does
 * so, draw registers focusables and records their screen y in rowYById, which update then uses to
 * scroll a newly focused row into view. Illustrations are fetched by worker threads into
 * imgPending and packed into the cover atlas texture during draw. A block moves from no attempt
 * (practice, marks shown as you go) to running (marks hidden) to submitted (read-only), and draw
 * turns a running attempt whose deadline has passed into a submitted one.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import com.jalnonia.Diag
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * The written sections of one JLPT exam. Sections render as tabs; each mondai renders its
 * instructions, then each group its intro, passage and image above its questions. A question with
 * choice text is answered from a list of rows; one with only a choice count, from a row of
 * numbered chips.
 *
 * Questions are grouped into timed blocks. [startBlock] clears the block's answers and stamps the
 * start, [answer] sets or clears a pick, [submitBlock] stamps the end. Answers and attempts are
 * stored through [JlptSync].
 */
class JlptExamState(private val examId: String) : GameState {
    @Volatile private var exam: Jlpt.Exam? = null
    /**
     * Non-empty only after a failed or impossible load; draw then shows it instead of the loading
     * text and stops seeding focus.
     */
    @Volatile private var loadError = ""
    /**
     * Clamped into range on every draw, so it survives a section list that has shrunk.
     */
    private var sectionIdx = 0     // tab index over the WRITTEN sections
    private val explOpen = HashSet<String>()       // qkeys whose explanation is open
    // a block with answers needs a second press before CONFIRM_MS runs out before it is cleared
    // and restarted; the first press only arms it.
    private var confirmBlock: String? = null; private var confirmUntil = 0L
    private val CONFIRM_MS = 4_000L

    /**
     * Copied from the renderer on each draw so that update, which gets no renderer, can still tell
     * whether a focused row is visible; rc_rowH is the margin kept above and below it.
     */
    private var screenW = 0f ; private var screenH = 0f; private var rc_rowH = 0f
    /**
     * Screen y of every focusable drawn this frame, keyed by focus id; it is cleared at the start
     * of each draw and refilled as rows are laid out, including rows outside the visible band.
     */
    private val rowYById = HashMap<String, Float>()
    /**
     * Scrolling is only triggered when the focused id differs from this one, not on every frame.
     */
    private var lastFocusId: String? = null
    /**
     * True after init or a tab switch until one draw with a loaded exam completes; while it holds,
     * the first choice row drawn asks for initial focus.
     */
    private var focusSeedPending = true
    private var seedUsed = false

    // laid-out rich text, keyed by size, width and source
    private class Laid(val parsed: RichText.Parsed, val lines: List<RichText.Line>)
    /**
     * Parsing and layout run once per key and are then reused across frames; a new size or width
     * lays the text out again under a new key.
     */
    private val laidCache = HashMap<String, Laid>()
    private fun laid(rc: RC, src: String, size: Int, maxW: Float): Laid {
        /**
         * The width is truncated, so widths of 980.4 and 980.9 at size 15 share the key
         * 15|980|<source> and reuse one layout.
         */
        val key = "$size|${maxW.toInt()}|$src"
        return laidCache.getOrPut(key) {
            val p = RichText.parse(src)
            Laid(p, RichText.layout(rc, p, size, maxW))
        }
    }

    /**
     * Returns at once; the exam arrives later, and draw shows a loading line until then.
     */
    override fun init(app: App) {
        app.scrollY = 0f; focusSeedPending = true
        val api = app.api
        thread {
            // Exceptions are reported and turned into loadError, so draw stops showing the loading
            // text.
            try {
                val e = api?.fetchJlptExam(examId)
                // A null result has two causes, no api or a fetch that returned nothing, and each
                // gets its own message; exam stays null either way.
                if (e == null) { loadError = if (api == null) "Sign in to load the exam" else "Exam unavailable — check the connection"; return@thread }
                exam = e
            } catch (ex: Exception) { Diag.report("jlpt:exam", ex, examId, toast = "Couldn't load the exam"); loadError = "Couldn't load the exam" }
        }
    }

    /**
     * Sections flagged audio are dropped, and an unloaded exam yields an empty list; the tab index
     * and the block lookup in draw both work over this filtered list.
     */
    private fun sections(): List<Jlpt.Section> = exam?.sections?.filter { !it.audio }.orEmpty()

    /**
     * Atlas region of a packed image: u0/v0/u1/v1 are fractions of the atlas size, and w and h are
     * the pixel size after any downscale.
     */
    private class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)
    /**
     * Only touched from draw and its helpers, so it needs no locking, unlike imgPending, which
     * worker threads write.
     */
    private val slots = HashMap<String, Slot>()
    /**
     * A name stays here after a failed fetch, decode or pack, so it is not asked for again until
     * cleanup and its placeholder remains.
     */
    private val imgRequested = HashSet<String>()
    val imgPending = ConcurrentLinkedQueue<Pair<String, Bitmap>>()

    /** Lazily fetch one illustration; lands on [imgPending] and uploads to the atlas on draw. */
    private fun requestImage(app: App, name: String) {
        if (name in slots || name in imgRequested) return
        imgRequested.add(name)
        // The name is marked before this check, so without an api nothing is fetched and drawImage
        // keeps showing the placeholder.
        val api = app.api ?: return
        thread {
            val bytes = api.fetchJlptImage(examId, name) ?: return@thread
            // A fetch or decode that yields null just ends the thread, and nothing is queued.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            imgPending.add(name to bmp)
        }
    }

    private var shelfX = 0; private var shelfY = 0; private var shelfH = 0
    /**
     * Drains every queued bitmap each frame and packs the bitmaps left to right in rows: shelfX is
     * the next free x in the current row, shelfY is the row's top, and shelfH is the tallest image
     * placed in the row so far.
     */
    private fun uploadPending(app: App) {
        val ta = app.coverAtlas
        // With no texture yet, the queue is left as it is and drained on a later frame.
        if (ta.ownTextureId == 0) return
        val tex = app.texArray.size
        while (true) {
            val (name, raw) = imgPending.poll() ?: break
            var bmp = raw
            // cap to half the atlas so any one image fits a shelf alone
            val cap = tex / 2
            // Example with tex 2048: the cap is 1024, so a 3000×1500 bitmap gives s ≈ 0.341 and is
            // scaled to 1024×512, while a 600×400 one keeps s = 1 and is left as it is.
            val s = minOf(1f, cap.toFloat() / maxOf(bmp.width, bmp.height))
            if (s < 1f) {
                val scaled = Bitmap.createScaledBitmap(
                    bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true)
                bmp.recycle(); bmp = scaled
            }
            // The upload below reads 4 bytes per pixel as RGBA, so any other config is converted
            // first to match the w*h*4 buffer.
            if (bmp.config != Bitmap.Config.ARGB_8888) {
                val c = bmp.copy(Bitmap.Config.ARGB_8888, false)
                bmp.recycle(); bmp = c
            }
            val w = bmp.width; val h = bmp.height
            // Example with tex 2048: shelfX 1800 plus w 400 overflows, so packing moves to a new
            // row at shelfY + shelfH with x back at 0.
            if (shelfX + w > tex) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // When the atlas is full vertically, the image is dropped and never gets a slot, so
            // drawImage keeps its placeholder.
            if (shelfY + h > tex) { bmp.recycle(); continue }
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            // copyPixelsToBuffer advances the buffer position, and rewinding it lets
            // glTexSubImage2D read from the first byte.
            bmp.copyPixelsToBuffer(buf); buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ta.ownTextureId)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, shelfX, shelfY, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            // UVs are fractions of tex; for example, x 1024 in a 2048 atlas gives u0 = 0.5.
            slots[name] = Slot(shelfX.toFloat() / tex, shelfY.toFloat() / tex,
                (shelfX + w).toFloat() / tex, (shelfY + h).toFloat() / tex, w, h)
            // The pixels now live in the texture, so the bitmap is recycled right after the
            // upload.
            shelfX += w; shelfH = maxOf(shelfH, h); bmp.recycle()
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // BACK leaves the screen and skips the focus check for this frame.
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        val fid = app.focusManager.focusedId
        // rowYById holds the positions from the last draw, so the check uses the layout the user
        // is looking at.
        if (fid != lastFocusId) { lastFocusId = fid; ensureFocusVisible(app, fid) }
    }

    /**
     * y is a screen position, so scrollY + y is the row's content position. The first branch
     * scrolls down when the row's bottom passes screenH minus one row height. The second scrolls
     * up when the row's top comes within one row height of the top, and never scrolls below 0.
     */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val y = rowYById[fid] ?: return
        val abs = app.scrollY + y
        if (abs + rc_rowH > app.scrollY + screenH - rc_rowH) app.smoothScrollTo(abs + rc_rowH - screenH + rc_rowH + pad)
        if (abs < app.scrollY + rc_rowH) app.smoothScrollTo((abs - rc_rowH - pad).coerceAtLeast(0f))
    }

    // content padding, set per draw frame
    private var pad = 0f

    /**
     * Answers go through JlptSync, which draw re-reads each frame, so the next draw shows the new
     * pick. Example: with 3 stored, tapping 3 stores 0 and tapping 2 stores 2.
     */
    private fun answer(app: App, qkey: String, choice: Int, locked: Boolean) {
        if (locked) {
            Diag.toast("Submitted — Retake to answer again"); return      // post-submit is read-only — retake to change
        }
        val cur = JlptSync.answer(examId, qkey)
        // tapping the SAME answer deselects it (set 0); a different tap sets [choice].
        JlptSync.set(app.api, examId, qkey, if (cur == choice) 0 else choice)
    }

    /** (re)start a block — a fresh attempt, so its old answers are cleared first (a retake reads clean). */
    private fun startBlock(app: App, block: Jlpt.Block) {
        // Answers are cleared before the new attempt is written with 0L as its last argument, the
        // value that submitBlock later replaces with the current time.
        JlptSync.clearAnswers(app.api, examId, block.qkeys)
        JlptSync.setAttempt(app.api, examId, block.id, System.currentTimeMillis(), 0L)
        // Open explanations and any pending confirmation belong to the old attempt, so they are
        // dropped, and the page returns to the top.
        explOpen.clear(); confirmBlock = null; app.scrollY = 0f
    }
    /** submit: keep the attempt's start and stamp the end time. */
    private fun submitBlock(app: App, block: Jlpt.Block, att: Jlpt.Attempt) {
        // att.s is passed back unchanged, so only the last argument moves from 0 to now.
        JlptSync.setAttempt(app.api, examId, block.id, att.s, System.currentTimeMillis())
        confirmBlock = null
    }
    /** A block without answers starts at once; one with answers starts only on a press while it
     *  is armed, otherwise the press arms it. */
    private fun startOrArm(app: App, block: Jlpt.Block, answersInBlock: Int, now: Long) {
        // Example: with 5 answers in the block, the first press arms it for 4 s; a second press
        // inside that window clears the answers and starts, while a press after the window arms it
        // again.
        if (answersInBlock == 0 || (confirmBlock == block.id && now < confirmUntil)) startBlock(app, block)
        else { confirmBlock = block.id; confirmUntil = now + CONFIRM_MS }
    }
    /**
     * Rounds to the nearest second and clamps negatives: 61_499 ms gives (61_499 + 500) / 1000 =
     * 61, shown as 1:01, and -3_000 ms shows 0:00.
     */
    private fun mmss(ms: Long): String {
        val s = (ms.coerceAtLeast(0L) + 500) / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * y advances even for content outside the visible band, so that rowYById and contentHeight
     * stay right; only the drawing calls are skipped for those parts.
     */
    override fun draw(app: App, rc: RC) {
        pad = rc.dp(24f); screenW = rc.w; screenH = rc.h; rc_rowH = rc.dp(44f)
        rowYById.clear()
        rc.bg()
        // Uploads happen inside draw so that the GL calls run while drawing; images packed here
        // are drawn later in this same frame.
        uploadPending(app)
        // y is a screen position throughout, equal to the content position minus the scroll.
        var y = pad - app.scrollY

        // top bar
        val e = exam
        val tb = rc.topBar(y, e?.label ?: "JLPT N3", { app.goBack() },
            { app.navigate(App.Nav.Settings) })
        y = tb.barBottom + rc.dp(12f)

        if (e == null) {
            rc.text(loadError.ifEmpty { "Loading…" }, pad, y + rc.textAscent(rc.sp(15)), rc.sp(15),
                rc.dimR, rc.dimG, rc.dimB)
            // The seed stays armed while the exam loads, so its first choice row gets focus; only
            // a failed load clears it.
            app.contentHeight = y + rc.dp(40f) + app.scrollY; if (loadError.isNotEmpty()) focusSeedPending = false; return
        }

        val secs = sections()
        // An exam with only audio sections shows this line and stops; contentHeight and the focus
        // seed are left as they were.
        if (secs.isEmpty()) {
            rc.text("No written sections in this exam", pad, y + rc.textAscent(rc.sp(15)), rc.sp(15),
                rc.dimR, rc.dimG, rc.dimB)
            return
        }
        sectionIdx = sectionIdx.coerceIn(0, secs.size - 1)
        val answers = JlptSync.answersFor(examId)   // qkey → chosen choice, 0 = none
        val now = System.currentTimeMillis()

        // blocks and the answer key are built once per exam
        if (blocks.isEmpty()) { blocks = Jlpt.blocks(secs); answerKey = e.writtenQuestions().associate { it.first to it.second.a } }
        // Reset every frame, so exactly one seed is offered per draw while focusSeedPending holds.
        seedUsed = false
        val sec = secs[sectionIdx]
        // first throws if no block contains the section, so every written section must belong to
        // one of the blocks built from them.
        val block = blocks.first { it.contains(sec) }
        val att = JlptSync.attempt(examId, block.id).let { a ->                                    // reconcile the clock: running past its window → submitted
            if (a != null && a.running && now >= a.deadline(block.minutes)) {
                JlptSync.setAttempt(app.api, examId, block.id, a.s, a.deadline(block.minutes)); JlptSync.attempt(examId, block.id)
            } else a
        }
        // With no attempt, both flags are false: picks stay editable and reveal is true, so marks
        // show as soon as a choice is made.
        val running = att?.running == true
        val locked  = att?.submitted == true             // submitted → answers are read-only
        val reveal  = !running                           // answers + explanations show whenever the clock isn't running

        // ── section tabs ──
        val chipSz = rc.sp(14); val chipH = rc.dp(38f); var cx = pad
        // Each tab scores its section alone by wrapping it in a one-section Exam with the same id,
        // label and expl, so answered/total counts only that section.
        secs.forEachIndexed { i, s ->
            val sc = Jlpt.score(Jlpt.Exam(e.id, e.label, listOf(s), e.expl), answers)
            val label = "${Jlpt.shortTitle(s)}  ${sc.answered}/${sc.total}"
            // 12dp padding each side
            val w = rc.measureText(label, chipSz) + rc.dp(24f); val active = i == sectionIdx
            // Switching tabs resets the scroll and focus and re-arms the seed, so the new
            // section's first choice row takes focus; tapping the active tab does nothing.
            val foc = rc.focusable("sec_$i", cx, y, w, chipH, Layer.CHROME, false, false) { if (sectionIdx != i) { sectionIdx = i; app.scrollY = 0f; app.focusManager.reset(); focusSeedPending = true } }
            rc.solid(cx, y, w, chipH, rc.panelR, rc.panelG, rc.panelB)
            if (active) rc.solid(cx, y, w, chipH, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
            if (active || foc) rc.border(cx, y, w, chipH, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            else if (rc.eink) rc.border(cx, y, w, chipH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
            rc.text(label, cx + rc.dp(12f), rc.textMidY(y, chipH, chipSz), chipSz, if (active || foc) rc.textR else rc.dimR, if (active || foc) rc.textG else rc.dimG, if (active || foc) rc.textB else rc.dimB)
            cx += w + rc.dp(8f)
        }
        y += chipH + rc.dp(12f)

        // ── block bar: timer, start/retake, submit ──
        val cw = rc.w - pad * 2
        // Saved before the bar is drawn, because its screen y later decides whether the floating
        // clock chip is needed.
        val barY = y
        y = drawBlockBar(app, rc, block, att, answers, y, cw, now)
        y += rc.dp(16f)

        // ── questions of THIS section ──
        val instSz = rc.sp(13); val stemSz = rc.sp(17); val chSz = rc.sp(15); val hdrSz = rc.sp(16)
        val visTop = -rc.dp(200f); val visBot = rc.h + rc.dp(200f)   // full layout runs (y tracking keeps focus/scroll valid)
        // A piece counts as on screen if any part of it lies inside the band, so a partial overlap
        // is still drawn.
        val onScreen = { yy: Float, hh: Float -> yy + hh >= visTop && yy <= visBot }
        for (m in sec.mondai) {
            // per-mondai header
            val hdr = "問題${m.n}"
            if (onScreen(y, rc.dp(30f))) rc.text(hdr, pad, y + rc.textAscent(hdrSz), hdrSz, rc.accentR, rc.accentG, rc.accentB)
            y += rc.textHeight(hdrSz) + rc.dp(4f)
            // Instructions are laid out at the full column width, and their layouts come from
            // laidCache, so only the first frame pays for parsing.
            if (m.inst.isNotEmpty()) { val lay = laid(rc, m.inst, instSz, cw); val ih = RichText.height(rc, lay.lines, instSz); if (onScreen(y, ih)) RichText.draw(rc, lay.parsed, lay.lines, pad, y, instSz, rc.dimR, rc.dimG, rc.dimB); y += ih + rc.dp(10f) }

            for (g in m.groups) {
                g.intro?.let { val lay = laid(rc, it, instSz, cw); val ih = RichText.height(rc, lay.lines, instSz); if (onScreen(y, ih)) RichText.draw(rc, lay.parsed, lay.lines, pad, y, instSz, rc.dimR, rc.dimG, rc.dimB); y += ih + rc.dp(8f) }
                g.passage?.let { txt ->
                    val inner = cw - rc.dp(24f)
                    // The box height adds rc.dp(20f) to the text height: rc.dp(10f) for the top
                    // inset the text is drawn at and the same amount below it.
                    val lay = laid(rc, txt, rc.sp(15), inner); val ph = RichText.height(rc, lay.lines, rc.sp(15), 1.45f) + rc.dp(20f)
                    if (onScreen(y, ph)) {
                        rc.solid(pad, y, cw, ph, rc.panelR, rc.panelG, rc.panelB, if (rc.eink) 0f else 0.6f)
                        rc.border(pad, y, cw, ph, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, if (rc.eink) 1f else 0.4f)
                        RichText.draw(rc, lay.parsed, lay.lines, pad + rc.dp(12f), y + rc.dp(10f), rc.sp(15), rc.textR, rc.textG, rc.textB, 1.45f)
                    }
                    y += ph + rc.dp(12f)
                }
                // drawImage returns the next y whether or not the image has landed, so the content
                // below moves once the real size replaces the placeholder.
                g.img?.let { y = drawImage(app, rc, it, y, cw, rc.h * 0.7f) }
                for (q in g.qs) {
                    // qkey names the question in the JlptSync answers, in expl and in the focus
                    // ids of its choices.
                    val qkey = e.qkey(sec, m, q)
                    val chosen = answers[qkey] ?: 0
                    val num = "${q.n}."
                    // The stem is laid out to the right of the number, so its width is the column
                    // minus the number and a small gap.
                    val numW = rc.measureText(num, stemSz) + rc.dp(8f)
                    if (q.stem.isNotEmpty()) {
                        val lay = laid(rc, q.stem, stemSz, cw - numW); val sh = RichText.height(rc, lay.lines, stemSz)
                        if (onScreen(y, sh)) { rc.text(num, pad, y + rc.textAscent(stemSz), stemSz, rc.dimR, rc.dimG, rc.dimB); RichText.draw(rc, lay.parsed, lay.lines, pad + numW, y, stemSz, rc.textR, rc.textG, rc.textB) }
                        y += sh + rc.dp(6f)
                    } else { if (onScreen(y, rc.dp(24f))) rc.text(num, pad, y + rc.textAscent(stemSz), stemSz, rc.dimR, rc.dimG, rc.dimB); y += rc.textHeight(stemSz) }
                    q.img?.let { y = drawImage(app, rc, it, y, cw, rc.h * 0.45f) }
                    val choiceH = rc.dp(44f)
                    // Questions with choice text get rows, and those with only a positive nc get
                    // chips; a question with neither shows no choices.
                    if (q.choices.isNotEmpty()) {
                        // choices with text: one full-width row each, carrying its own choice text.
                        q.choices.forEachIndexed { ci, ch ->
                            val n = ci + 1; val lay = laid(rc, ch, chSz, cw - rc.dp(56f))
                            // A row is at least choiceH tall and grows with wrapped text, and the
                            // text is centered vertically inside it.
                            val th = RichText.height(rc, lay.lines, chSz); val rowH = maxOf(choiceH, th + rc.dp(14f))
                            y = drawChoice(app, rc, qkey, n, chosen, q.a, reveal, locked, y, cw, rowH) { yy ->
                                RichText.draw(rc, lay.parsed, lay.lines, pad + rc.dp(46f), yy + (rowH - th) / 2f, chSz, rc.textR, rc.textG, rc.textB)
                            }
                        }
                    } else if (q.nc > 0) {
                        // no choice text: one numbered chip per choice, all in one row.
                        val bw = rc.dp(56f); val bh = choiceH; var bx = pad
                        // bx advances by bw plus a gap for each chip, so all chips stay in one row
                        // and never wrap.
                        for (n in 1..q.nc) {
                            drawChoiceChip(app, rc, qkey, n, chosen, q.a, reveal, locked, bx, y, bw, bh)
                            bx += bw + rc.dp(10f)
                        }
                        y += bh + rc.dp(8f)
                    }

                    // per-question explanation — REVEALED MODE only, BELOW the choices
                    val ex = e.expl[qkey]
                    // The toggle shows only when answers are revealed, a pick exists and expl has
                    // entries for this qkey.
                    if (reveal && chosen != 0 && !ex.isNullOrEmpty()) {
                        val open = qkey in explOpen
                        val lbl = if (open) "解説 ▲" else "解説 ▼"
                        val bw = rc.measureText(lbl, instSz) + rc.dp(20f); val bh = rc.dp(30f)
                        // Recorded so that keyboard focus on the toggle scrolls it into view.
                        rowYById["expl_$qkey"] = y
                        // remove returns false when the key was absent, so one press flips the
                        // open state either way.
                        val foc = rc.focusable("expl_$qkey", pad + rc.dp(46f), y, bw, bh, Layer.CONTENT, false, false) { if (!explOpen.remove(qkey)) explOpen.add(qkey) }
                        if (onScreen(y, bh)) { rc.solid(pad + rc.dp(46f), y, bw, bh, rc.panelR, rc.panelG, rc.panelB); if (foc) rc.border(pad + rc.dp(46f), y, bw, bh, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB) else if (rc.eink) rc.border(pad + rc.dp(46f), y, bw, bh, rc.dp(1f), rc.textR, rc.textG, rc.textB); rc.text(lbl, pad + rc.dp(56f), rc.textMidY(y, bh, instSz), instSz, rc.textR, rc.textG, rc.textB) }
                        y += bh + rc.dp(6f)
                        if (open) {
                            ex.forEachIndexed { i, et ->
                                val n = i + 1; val lay = laid(rc, "$n.  $et", instSz, cw - rc.dp(56f)); val th = RichText.height(rc, lay.lines, instSz)
                                // The entry whose number equals q.a is drawn in ok colors and the
                                // picked entry in bad colors, with the rest dimmed; when the pick
                                // equals q.a, the ok colors win.
                                val isAns = (n == q.a); val isMine = (n == chosen)
                                if (onScreen(y, th)) {
                                    val (er, eg, eb) = when { isAns -> Triple(rc.okR, rc.okG, rc.okB); isMine -> Triple(rc.badR, rc.badG, rc.badB); else -> Triple(rc.dimR, rc.dimG, rc.dimB) }
                                    RichText.draw(rc, lay.parsed, lay.lines, pad + rc.dp(46f), y, instSz, er, eg, eb)
                                }
                                y += th + rc.dp(4f)
                            }
                            y += rc.dp(6f)
                        }
                    }
                    y += rc.dp(14f)
                }
            }
            y += rc.dp(10f)
        }

        // ── section total — the correct count shows only while the clock isn't running ──
        val sc = Jlpt.score(Jlpt.Exam(e.id, e.label, listOf(sec), e.expl), answers)
        // The correct count is left out while the clock runs, in line with the hidden marks.
        val foot = if (reveal) "${sec.title}  ·  ${sc.answered} / ${sc.total} answered  ·  ${sc.correct} correct"
                   else "${sec.title}  ·  ${sc.answered} / ${sc.total} answered"
        rc.text(foot, pad, y + rc.textAscent(instSz), instSz, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(instSz) + rc.dp(12f)

        // block Submit stays available at the foot of every section while running.
        if (running) {
            val bh = rc.dp(44f); val bw = rc.measureText("Submit", rc.sp(15)) + rc.dp(32f)
            // A second Submit button with its own focus id, so it and the bar's button are
            // separate entries in the focus map.
            drawButton(rc, "blk_submit_foot", pad, y, bw, bh, "Submit", primary = true) { submitBlock(app, block, att) }
            y += bh + rc.dp(12f)
        }
        y += rc.dp(12f)
        // Converts the final screen y back to a content height and adds a bottom pad.
        app.contentHeight = y + app.scrollY + pad
        // The seed is spent after one complete draw, whether or not a choice row used it.
        focusSeedPending = false

        // display-only clock chip, drawn over the content.
        if (running && barY + rc.dp(64f) < 0f) { // only when the block bar is off-screen
            // The rc.dp(64f) in the condition equals the block bar height, so the chip appears
            // only once the bar has scrolled fully above the top.
            val left = att.deadline(block.minutes) - now
            val sz = rc.sp(16); val tw = rc.measureText(mmss(left), sz) + rc.dp(24f); val th = rc.dp(34f)
            val cxp = rc.w - pad - tw; val cyp = rc.dp(10f)
            rc.solid(cxp, cyp, tw, th, rc.panelR, rc.panelG, rc.panelB)
            // 5 * 60_000 ms is five minutes; below that, the border and text switch to bad colors,
            // as they do in the bar.
            val low = left < 5 * 60_000L
            rc.border(cxp, cyp, tw, th, rc.dp(1f), if (low) rc.badR else rc.dimR, if (low) rc.badG else rc.dimG, if (low) rc.badB else rc.dimB)
            rc.text(mmss(left), cxp + rc.dp(12f), rc.textMidY(cyp, th, sz), sz, if (low) rc.badR else rc.textR, if (low) rc.badG else rc.textG, if (low) rc.badB else rc.textB)
        }
    }

    // block plan and answer key, built on the first draw with a loaded exam
    private var blocks = emptyList<Jlpt.Block>()
    /**
     * Maps each written question's qkey to the a field of its entry; drawBlockBar counts a pick as
     * correct when it equals this value.
     */
    private var answerKey = emptyMap<String, Int>()

    /**
     * Registers a focusable, records its y for scroll-into-view and draws a box with a centered
     * label; primary buttons get the accent fill and border even without focus. Returns whether
     * the button has focus.
     */
    private fun drawButton(rc: RC, id: String, x: Float, y: Float, w: Float, h: Float, label: String,
                           primary: Boolean = false, layer: Int = Layer.CONTENT, action: () -> Unit): Boolean {
        rowYById[id] = y; val foc = rc.focusable(id, x, y, w, h, layer, false, false) { action() }
        rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB)
        if (primary) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
        if (foc || primary) rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        else rc.border(x, y, w, h, rc.dp(1f), if (rc.eink) rc.textR else rc.dimR,
            if (rc.eink) rc.textG else rc.dimG, if (rc.eink) rc.textB else rc.dimB, if (rc.eink) 1f else 0.6f)
        val sz = rc.sp(15); rc.text(label, x + (w - rc.measureText(label, sz)) / 2f, rc.textMidY(y, h, sz), sz, rc.textR, rc.textG, rc.textB)
        return foc
    }

    /** Block bar: the block's clock or result, and its start, retake and submit buttons. */
    private fun drawBlockBar(app: App, rc: RC, block: Jlpt.Block, att: Jlpt.Attempt?,
                             answers: Map<String, Int>, y: Float, w: Float, now: Long): Float {
        // Fixed bar height; the floating clock check in draw uses the same rc.dp(64f).
        val h = rc.dp(64f)
        val keys = block.qkeys
        val answered = keys.count { (answers[it] ?: 0) != 0 }
        // A missing key falls back to -1 and 0 is excluded, so unanswered or unkeyed questions
        // never count as correct.
        val correct = keys.count { k -> (answers[k] ?: 0).let { it != 0 && it == (answerKey[k] ?: -1) } }
        val total = keys.size
        val armed = confirmBlock == block.id && now < confirmUntil
        // Drops a confirmation whose window has passed, so the next press arms again instead of
        // starting.
        if (!armed && confirmBlock == block.id) confirmBlock = null

        rc.solid(pad, y, w, h, rc.panelR, rc.panelG, rc.panelB, if (rc.eink) 0f else 0.6f)
        rc.border(pad, y, w, h, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, if (rc.eink) 1f else 0.4f)

        val bigSz = rc.sp(20); val smallSz = rc.sp(12)
        val tx = pad + rc.dp(14f)
        val cy1 = y + rc.dp(10f) + rc.textAscent(bigSz)
        val cy2 = y + h - rc.dp(10f)
        val btnH = rc.dp(38f); val btnY = y + (h - btnH) / 2f
        val minLabel = "${block.minutes} min"

        // Three states: running shows the countdown and Submit, submitted shows the score and
        // Retake, and anything else shows Start.
        if (att != null && (att.running || att.submitted)) {
            if (att.running) {
                val left = att.deadline(block.minutes) - now; val low = left < 5 * 60_000L
                rc.text(mmss(left), tx, cy1, bigSz, if (low) rc.badR else rc.textR, if (low) rc.badG else rc.textG, if (low) rc.badB else rc.textB)
                rc.text("${block.title} · $answered / $total answered · $minLabel", tx, cy2, smallSz, rc.dimR, rc.dimG, rc.dimB)
                val bw = rc.measureText("Submit", rc.sp(15)) + rc.dp(28f)
                drawButton(rc, "blk_submit", pad + w - bw - rc.dp(12f), btnY, bw, btnH, "Submit", primary = true) { submitBlock(app, block, att) }
            } else {
                // Integer percent, rounded down: 7 of 9 gives 700 / 9 = 77, and an empty block
                // shows 0 rather than dividing by zero.
                val pct = if (total > 0) (correct * 100 / total) else 0
                rc.text("$correct / $total  ($pct%)", tx, cy1, bigSz, rc.textR, rc.textG, rc.textB)
                val used = mmss(att.used(now))
                // Formatted in the device locale on each draw.
                val whenStr = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(att.e))
                rc.text("${block.title} · $used of $minLabel · sat $whenStr", tx, cy2, smallSz, rc.dimR, rc.dimG, rc.dimB)
                val label = if (armed) "Clear & retake?" else "Retake"
                val bw = rc.measureText(label, rc.sp(15)) + rc.dp(28f)
                // startOrArm receives this frame's answered count and time, so a block with no
                // answers restarts on the first press.
                drawButton(rc, "blk_retake", pad + w - bw - rc.dp(12f), btnY, bw, btnH, label, primary = armed) { startOrArm(app, block, answered, now) }
            }
        } else {
            rc.text(block.title, tx, cy1, bigSz, rc.textR, rc.textG, rc.textB)
            rc.text("Practice · answers check as you go · paper: $minLabel", tx, cy2, smallSz, rc.dimR, rc.dimG, rc.dimB)
            // Practice picks stay with the block, so when there are any, starting offers to clear
            // them first.
            val label = if (armed) "Clear $answered & start?" else "▶ Start · $minLabel"
            val bw = rc.measureText(label, rc.sp(15)) + rc.dp(28f)
            drawButton(rc, "blk_start", pad + w - bw - rc.dp(12f), btnY, bw, btnH, label, primary = armed) { startOrArm(app, block, answered, now) }
        }
        return y + h
    }

    // One choice row: tap to pick; [body] draws the choice text.
    private fun drawChoice(app: App, rc: RC, qkey: String, n: Int, chosen: Int, correct: Int,
                           reveal: Boolean, locked: Boolean, y: Float, w: Float, h: Float, body: (Float) -> Unit): Float {
        // The focus id c_<qkey>_<n> is shared with drawChoiceChip, so rows and chips use one id
        // scheme.
        val id = "c_${qkey}_$n"; rowYById[id] = y
        // Only the first row drawn in a seeding frame asks for focus.
        val seed = focusSeedPending && !seedUsed; if (seed) seedUsed = true
        val foc = rc.focusable(id, pad, y, w, h, Layer.CONTENT, seed, false) { answer(app, qkey, n, locked) }
        // The focusable is registered before this return, so keyboard navigation can reach rows
        // outside the screen.
        if (y + h < 0f || y > rc.h) return y + h   // off-screen: rect registered above, body skipped
        // Marks need both reveal and a pick, so an unanswered question shows plain rings even in
        // practice.
        val answered = reveal && chosen != 0
        val isChosen = (n == chosen); val isAns = (n == correct)
        // the chosen row is filled; marks appear only after reveal.
        if (isChosen) rc.solid(pad, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA * 0.7f)
        if (foc) rc.border(pad, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)

        // indicator: a ring (with a filled square when chosen), or ○ (correct) / × (wrong) once revealed.
        val r = rc.dp(9f); val cx = pad + rc.dp(18f); val cy = y + h / 2f
        // Example with chosen 2, correct 3 and reveal on: row 3 shows ○, row 2 shows ×, and rows 1
        // and 4 show rings.
        val mark = if (answered && isAns) "○" else if (answered && isChosen && !isAns) "×" else null
        if (mark == null) {
            rc.border(cx - r, cy - r, 2 * r, 2 * r, rc.dp(1.5f), if (isChosen) rc.accentR else rc.dimR, if (isChosen) rc.accentG else rc.dimG, if (isChosen) rc.accentB else rc.dimB)
            if (isChosen) { val fr = r * 0.55f; rc.solid(cx - fr, cy - fr, 2 * fr, 2 * fr, rc.accentR, rc.accentG, rc.accentB) }
        } else {
            val mr = if (mark == "○") rc.okR else rc.badR; val mg = if (mark == "○") rc.okG else rc.badG; val mb = if (mark == "○") rc.okB else rc.badB
            val ms = rc.sp(18); rc.text(mark, cx - rc.measureText(mark, ms) / 2f, rc.textMidY(y, h, ms), ms, mr, mg, mb)
        }
        val nSz = rc.sp(13); rc.text(n.toString(), pad + rc.dp(34f), rc.textMidY(y, h, nSz), nSz, rc.dimR, rc.dimG, rc.dimB)
        // The caller's lambda draws the choice text at this row's y.
        body(y)
        rc.solid(pad, y + h - rc.dp(1f), w, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.15f)
        return y + h
    }

    /** One numbered answer chip — drawChoice's twin for questions that only declare a choice
     *  count: same fill/ring/mark rules, with the number and its mark centered in the chip. */
    private fun drawChoiceChip(app: App, rc: RC, qkey: String, n: Int, chosen: Int, correct: Int,
                               reveal: Boolean, locked: Boolean, x: Float, y: Float, w: Float, h: Float) {
        val id = "c_${qkey}_$n"; rowYById[id] = y
        // There is no seed flag here, so a chip-only question never takes initial focus.
        val foc = rc.focusable(id, x, y, w, h, Layer.CONTENT, false, false) { answer(app, qkey, n, locked) }
        if (y + h < 0f || y > rc.h) return
        val answered = reveal && chosen != 0
        val isChosen = (n == chosen); val isAns = (n == correct)
        rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB)
        if (isChosen) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
        // A chosen chip gets the accent border whether or not it has focus, while an unchosen one
        // shows it only when focused.
        when {
            isChosen -> rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            foc      -> rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.eink  -> rc.border(x, y, w, h, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        }
        val label = when {
            answered && isAns    -> "$n ○"
            answered && isChosen -> "$n ×"
            else -> n.toString()
        }
        val (lr, lg, lb) = when {
            answered && isAns    -> Triple(rc.okR, rc.okG, rc.okB)
            answered && isChosen -> Triple(rc.badR, rc.badG, rc.badB)
            else -> Triple(rc.textR, rc.textG, rc.textB)
        }
        val sz = rc.sp(15); val lw = rc.measureText(label, sz)
        rc.text(label, x + (w - lw) / 2f, rc.textMidY(y, h, sz), sz, lr, lg, lb)
    }

    /** An illustration, drawn inline. Lazily fetched + atlas-packed; until it has landed, a
     *  placeholder keeps the column from collapsing. Scales to fit the column width and [maxH]. */
    private fun drawImage(app: App, rc: RC, name: String, y: Float, w: Float, maxH: Float): Float {
        // A slot exists only after uploadPending has packed the image; until then each draw asks
        // again, which requestImage ignores once the name is marked.
        val s = slots[name]
        if (s == null) { requestImage(app, name); val ph = rc.dp(80f)
            if (y + ph >= 0f && y <= rc.h) {
                rc.solid(pad, y, w, ph, rc.panelR, rc.panelG, rc.panelB, if (rc.eink) 0f else 0.6f)
                rc.border(pad, y, w, ph, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.4f)
                rc.text("画像を読み込み中…", pad + rc.dp(12f), rc.textMidY(y, ph, rc.sp(13)), rc.sp(13), rc.dimR, rc.dimG, rc.dimB)
            }
            return y + ph + rc.dp(12f) }
        // Example with column 1000, a 500×400 image, maxH 1400 and density 2.75: k = min(2, 3.5,
        // 2.75) = 2, so the image is drawn at 1000×800.
        val k = minOf(w / s.w, maxH / s.h, rc.density * 1f)   // at most natural size (1 px = 1 dp), fit
        val dw = s.w * k; val dh = s.h * k
        if (y + dh >= 0f && y <= rc.h) {   // draw only when visible
            // white backing under the image
            rc.solid(pad, y, dw, dh, 1f, 1f, 1f)
            rc.batch.addQuad(pad, y, dw, dh, s.u0, s.v0, s.u1, s.v1, 1f, 1f, 1f, 1f, -2f)
            if (rc.eink) rc.border(pad, y, dw, dh, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        }
        return y + dh + rc.dp(12f)
    }

    /**
     * Resets the shelf cursor along with the slots, so the next session packs from the atlas
     * corner and fetches every image again.
     */
    override fun cleanup(app: App) { app.scrollY = 0f
        // release slots/requests/pending so images are fetched again next time
        slots.clear(); imgRequested.clear(); imgPending.clear()
        shelfX = 0; shelfY = 0; shelfH = 0
    }
}
