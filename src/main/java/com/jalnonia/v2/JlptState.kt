/*
 * Shows a list of exams with each one's progress, loaded on a background thread that first syncs
 * the recorded answers, then fetches the exam list and scores each exam from those answers. The
 * worker writes rows, loading and error, and draw reads them every frame to pick one of three
 * views: an error with a Retry button, a loading line, or the exam list. Each draw also records
 * the padding, the row height, the screen height and every row's y position. update uses those
 * values from the last frame to scroll a newly focused row into view. Activating a row opens that
 * exam, and BACK leaves the screen.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import com.jalnonia.Lang
import kotlin.concurrent.thread

// JLPT exam list: every N3 exam with its synced score (questions answered / total
// and correct), opening an exam when its row is activated.
class JlptState : GameState {

    /** An exam row: its metadata + the current score, if any. */
    class Row(val meta: Jlpt.ExamMeta, val score: Jlpt.Score?)

    /** Rows in the listed order; empty until [load] resolves the synced data. */
    @Volatile private var rows: List<Row> = emptyList()
    /**
     * Starts true so that frames drawn before the worker finishes show the loading line.
     */
    @Volatile private var loading: Boolean = true
    @Volatile private var error: String = ""
    /**
     * update compares the current focus with this value, so it scrolls only when the focus
     * changes.
     */
    private var lastFocusId: String? = null

    /**
     * These are zero until the first draw, and ensureFocusVisible does nothing while screenH is
     * still zero.
     */
    private var pad = 0f
    private var rowH = 0f
    private var screenH = 0f
    /**
     * Holds the on-screen y of each row as of the last draw, already shifted by -scrollY. It is
     * cleared and refilled every frame.
     */
    private val rowYById = HashMap<String, Float>()

    override fun init(app: App) {
        app.scrollY = 0f
        load(app)
    }

    /** Sync the recorded answers, then score every listed exam from them. */
    private fun load(app: App) {
        // Clearing error before a retry lets the next frame show the loading line instead of the
        // old message.
        loading = true; error = ""
        val api = app.api
        thread {
            try {
                // The sync must run before answersFor so that the scores include freshly synced
                // answers. Without an api it is skipped.
                if (api != null) JlptSync.sync(api)   // populate the recorded answers
                val metas = api?.fetchJlptExams()
                if (metas == null) {
                    error = if (api == null) "Sign in to load the exams"
                            else "Exam list unavailable — check the connection"
                    return@thread
                }
                // The whole list is assigned in one step, so draw never sees a list that is only
                // partly built.
                rows = metas.map { Row(it, Jlpt.score(it.key, JlptSync.answersFor(it.id))) }
            } catch (e: Exception) {
                Diag.report("jlpt:list", e, toast = "Couldn't load JLPT exams")
                error = "Couldn't load exams"
            } finally {
                // This runs on every path, including the early return and a thrown exception.
                loading = false
            }
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        val fid = app.focusManager.focusedId
        if (fid != lastFocusId) { lastFocusId = fid; ensureFocusVisible(app, fid) }
    }

    /**
     * Rows are stored in screen y, so adding scrollY gives the content position. For example, with
     * top 900, rowH 64, screenH 800, pad 24 and scrollY 0, 964 > 800, so it scrolls to 188.
     */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val ry = rowYById[fid] ?: return
        val top = ry + app.scrollY
        if (top + rowH > app.scrollY + screenH) app.smoothScrollTo((top + rowH) - screenH + pad)
        if (top < app.scrollY + pad) app.smoothScrollTo((top - pad).coerceAtLeast(0f))
    }

    override fun draw(app: App, rc: RC) {
        pad = rc.dp(24f)
        rowH = rc.dp(64f)
        screenH = rc.h
        rowYById.clear()
        rc.bg()

        val scroll = -app.scrollY

        // ── Header ─────────────────────────────────────────────────────────
        val bar = rc.topBar(pad + scroll, "JLPT N3",
            { app.goBack() },
            { app.navigate(App.Nav.Settings) })
        var y = bar.barBottom + rc.dp(16f)

        val subSz = rc.sp(13)
        // An exam counts as complete only when it has answers and every question is answered.
        val done = rows.count { it.score != null && it.score.answered > 0 && it.score.answered == it.score.total }
        val pending = JlptSync.pendingCount()
        val sub = buildString {
            append("${rows.size} exams")
            if (done > 0) append("  ·  $done complete")
            if (pending > 0) append("  ·  $pending answers to sync")
        }
        rc.text(sub, pad, y + rc.textAscent(subSz), subSz, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(subSz) + rc.dp(12f)

        // ── Error / loading ────────────────────────────────────────────────
        if (error.isNotEmpty()) {
            rc.text(error, pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            y += rc.dp(40f)
            val bw = rc.measureText("Retry", rc.sp(15)) + rc.dp(32f); val bh = rc.dp(44f)
            // When the error view is shown, Retry takes the initial focus.
            val focused = rc.focusable("retry", pad, y, bw, bh, initial = true) { load(app) }
            rc.solid(pad, y, bw, bh, rc.panelR, rc.panelG, rc.panelB)
            if (focused || rc.eink) rc.border(pad, y, bw, bh, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text("Retry", pad + rc.dp(16f), y + (bh + rc.textAscent(rc.sp(15))) / 2f - rc.dp(2f),
                rc.sp(15), rc.textR, rc.textG, rc.textB)
            // Subtracting scroll turns the screen y back into a content height.
            app.contentHeight = (y + bh) - scroll + pad
            return
        }
        // A reload that keeps the earlier rows shows the old list instead of this line.
        if (loading && rows.isEmpty()) {
            rc.text(Lang.s("loading"), pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            app.contentHeight = (y + rc.dp(40f)) - scroll
            return
        }

        // ── The exam list ──────────────────────────────────────────────────
        val rowW = rc.w - pad * 2
        val labelSz = rc.sp(17)
        val smallSz = rc.sp(13)
        rows.forEachIndexed { i, row ->
            val focId = "exam_${row.meta.id}"
            rowYById[focId] = y
            val barH = rowH - rc.dp(8f)
            // The focus target is registered even for rows that are off screen. This keeps focus
            // able to reach them and lets rowYById locate them for scrolling.
            val focused = rc.focusable(focId, pad, y, rowW, barH, initial = i == 0) {
                app.navigate(App.Nav.JlptExam(row.meta.id))
            }
            val rowBottom = y + barH
            // Rows outside the screen are skipped for painting only.
            if (rowBottom >= 0 && y <= rc.h) {
                rc.solid(pad, y, rowW, barH, rc.panelR, rc.panelG, rc.panelB)
                if (focused || rc.eink)
                    rc.border(pad, y, rowW, barH, rc.dp(if (rc.eink) 1f else 2f),
                        if (focused) rc.accentR else rc.textR,
                        if (focused) rc.accentG else rc.textG,
                        if (focused) rc.accentB else rc.textB)

                rc.text(row.meta.label, pad + rc.dp(14f), y + rc.dp(10f) + rc.textAscent(labelSz),
                    labelSz, rc.textR, rc.textG, rc.textB)

                val s = row.score
                val progress = when {
                    s == null -> "…"
                    s.answered == 0 -> "not started"
                    s.answered < s.total -> "${s.answered} / ${s.total} answered  ·  ${s.correct} correct"
                    else -> "complete  ·  ${s.correct} / ${s.total}  (${s.correct * 100 / s.total.coerceAtLeast(1)}%)"
                }
                rc.text(progress, pad + rc.dp(14f), y + rc.dp(34f) + rc.textAscent(smallSz),
                    smallSz, rc.dimR, rc.dimG, rc.dimB)

                // Progress strip along the bottom of the card: correct / answered / total.
                if (s != null && s.total > 0) {
                    val stripH = rc.dp(3f); val sy = y + barH - stripH
                    // The accent strip for correct answers is drawn over the dim strip for
                    // answered ones. With rowW 300 and 10 of 20 answered, the dim strip is 150
                    // wide.
                    rc.solid(pad, sy, (rowW * s.answered) / s.total, stripH, rc.dimR, rc.dimG, rc.dimB, 0.6f)
                    rc.solid(pad, sy, (rowW * s.correct) / s.total, stripH, rc.accentR, rc.accentG, rc.accentB)
                }

                // An explanation badge, and a note if a run has been timed — right-aligned.
                var bx = pad + rowW - rc.dp(14f)
                if (row.meta.hasExpl) {
                    val w = rc.measureText("解説", smallSz); bx -= w
                    rc.text("解説", bx, y + rc.dp(10f) + rc.textAscent(smallSz), smallSz, rc.dimR, rc.dimG, rc.dimB)
                    bx -= rc.dp(10f)
                }
                val atts = JlptSync.attemptsFor(row.meta.id)
                if (atts.isNotEmpty()) {
                    // The tag reads "running" if any attempt is running.
                    val running = atts.any { it.running }
                    val tag = if (running) "running" else "timed"
                    val w = rc.measureText(tag, smallSz); bx -= w
                    rc.text(tag, bx, y + rc.dp(10f) + rc.textAscent(smallSz), smallSz,
                        if (running) rc.accentR else rc.dimR, if (running) rc.accentG else rc.dimG,
                        if (running) rc.accentB else rc.dimB)
                }
            }
            // Rows advance by rowH, while the card is 8dp shorter, which leaves a gap between
            // cards.
            y += rowH
        }
        app.contentHeight = (y) - scroll + pad
    }

    /**
     * Resetting scrollY here keeps the next screen from starting partway down.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
