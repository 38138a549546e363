/*
 * Powers an editor for the time span of a subtitle sentence card: it keeps the chosen cue range,
 * the lead and tail padding and a screenshot frame, all of which feed the CardSpec passed to
 * Host.create. Each mutation snapshots that state onto a bounded undo deque before changing it, so
 * undo, reset and the drag handlers share one history. Remote Actions, strip drags and screenshot
 * drags all go through the same lead/tail/prepend/append methods, which enforce the pad range and
 * minimum window. draw must run before pointer input is handled, since it writes stripRect, the
 * strip view range and shotRect, which the hit-tests and the x↔ms mapping read.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.SrtParser
import kotlin.math.abs
import kotlin.math.min

/**
 * Sentence-card editor. Owns firstIdx/lastIdx, lead/tail (ms), frame
 * and a bounded undo stack; renders the overlay through an [RC]; routes Actions and
 * pointer events. Pads are clamped to MIN_PAD_MS..MAX_PAD_MS and a change is refused
 * if it would shrink the window below MIN_WINDOW_MS.
 */
class CardEditor(
    private val cues: List<SrtParser.Cue>,
    private val baseIdx: Int,
    private val xrtCues: List<OrosApi.XRTCue>,
    private val base: PlayerState.CardSpec,
    private val surface: String,
    defaultLeadMs: Int,
    defaultTailMs: Int,
    private val host: Host,
) {
    /**
     * Callbacks and live UI state supplied by the owner; the editor reads these properties on
     * every draw and action and never caches them.
     */
    interface Host {
        val eink: Boolean
        val gamepad: Boolean
        val creating: Boolean
        val createStatus: String?
        val peaks: OrosApi.Peaks?
        val previewing: Boolean
        /** 1/2 = start boundary held (2: by cue), 3/4 = end boundary held (4: by cue), else none. */
        val hold: Int
        fun previewFrame(ms: Long)
        fun playRange(startMs: Long, endMs: Long)
        fun stopPreview()
        fun close()
        fun create(spec: PlayerState.CardSpec)
        /** Draw a video thumbnail at the rect. */
        fun drawVideoThumb(rc: RC, x: Float, y: Float, w: Float, h: Float)
    }

    /**
     * Indices into cues for the first and last chosen cue; the mutators keep firstIdx ≤ baseIdx ≤
     * lastIdx and at most CAP_CUES cues.
     */
    var firstIdx = baseIdx; private set
    var lastIdx = baseIdx; private set
    /**
     * Clamped at construction, so a default of 8000 becomes 5000 and -3000 becomes -2000. A
     * negative lead trims into the first cue instead of padding before it.
     */
    var leadMs = defaultLeadMs.coerceIn(MIN_PAD_MS, MAX_PAD_MS); private set
    var tailMs = defaultTailMs.coerceIn(MIN_PAD_MS, MAX_PAD_MS); private set
    var frameMs: Long = -1L // -1 = midpoint of the base cue
    /**
     * Holds the clamped defaults that reset() restores, not the raw constructor arguments.
     */
    private val defaultLead = leadMs
    private val defaultTail = tailMs
    /**
     * One undo entry: a full copy of every editable field, so undo restores span, pads and frame
     * together.
     */
    private data class Snap(val f: Int, val l: Int, val lead: Int, val tail: Int, val frame: Long)
    private val undo = ArrayDeque<Snap>()

    /**
     * Pops the newest snapshot; returns false with nothing changed when the history is empty.
     */
    fun undo(): Boolean { val s = undo.removeLastOrNull() ?: return false
        firstIdx = s.f; lastIdx = s.l; leadMs = s.lead; tailMs = s.tail; frameMs = s.frame; return true }
    /** Back to the initial span: base cue only, default pads, default frame. Undoable. */
    fun reset() { push(); firstIdx = baseIdx; lastIdx = baseIdx
        leadMs = defaultLead; tailMs = defaultTail; frameMs = -1L }

    /**
     * Example: a first cue starting at 1000 with 200 lead gives 800; with 2000 lead it would be
     * -1000, which is floored to 0.
     */
    val startMs get() = (cues[firstIdx].startMs - leadMs).coerceAtLeast(0)
    /**
     * The end has no upper clamp, so a negative tail can move it before the last cue's end.
     */
    val endMs get() = cues[lastIdx].endMs + tailMs
    val cueCount get() = lastIdx - firstIdx + 1
    /**
     * With no explicit frame, the midpoint of the base cue is used; a cue running 4000..6000
     * yields 5000.
     */
    fun frame(): Long = if (frameMs >= 0) frameMs else (cues[baseIdx].startMs + cues[baseIdx].endMs) / 2

    // ── mutations (record undo first) ───────────────────────────────────────
    /** Extends the span by the previous cue. */
    fun prepend(): Boolean { if (firstIdx <= 0 || cueCount >= CAP_CUES) return false
        // The snapshot is pushed only after the guard passes, so refused calls leave no empty undo
        // entry.
        push(); firstIdx--; return true }
    /** Unprepend only shrinks back toward the base cue (never the base). */
    fun unprepend(): Boolean { if (firstIdx >= baseIdx) return false; push(); firstIdx++; return true }
    /**
     * Refused at the end of the cue list or when CAP_CUES cues are already chosen.
     */
    fun append(): Boolean { if (lastIdx >= cues.size - 1 || cueCount >= CAP_CUES) return false
        push(); lastIdx++; return true }
    /**
     * Never drops below the base cue, mirroring unprepend on the other side.
     */
    fun unappend(): Boolean { if (lastIdx <= baseIdx) return false; push(); lastIdx--; return true }

    /**
     * Caps the history at 64 entries by discarding the oldest snapshot.
     */
    private fun push() {
        undo.addLast(Snap(firstIdx, lastIdx, leadMs, tailMs, frameMs))
        if (undo.size > 64) undo.removeFirst()
    }

    /**
     * Adds deltaMs to the lead, clamps it to the pad range, and returns false if the clamped value
     * is unchanged or the window would be too short. record=false lets drags skip the per-step
     * snapshot.
     */
    fun lead(deltaMs: Int, record: Boolean = true): Boolean {
        val nv = (leadMs + deltaMs).coerceIn(MIN_PAD_MS, MAX_PAD_MS); if (nv == leadMs) return false
        // Computes the window from raw cue times, before startMs floors at 0. Example: first cue
        // at 10000, last cue ending at 10500, tail -2000 gives an end of 8500, so the new lead
        // must be at least 1800 to keep 300 ms.
        if (cues[lastIdx].endMs + tailMs - (cues[firstIdx].startMs - nv) < MIN_WINDOW_MS) return false
        if (record) push(); leadMs = nv; return true
    }
    /**
     * Same rules as lead, applied to the end side.
     */
    fun tail(deltaMs: Int, record: Boolean = true): Boolean {
        val nv = (tailMs + deltaMs).coerceIn(MIN_PAD_MS, MAX_PAD_MS); if (nv == tailMs) return false
        // The window check uses the current lead and the proposed tail.
        if (cues[lastIdx].endMs + nv - (cues[firstIdx].startMs - leadMs) < MIN_WINDOW_MS) return false
        if (record) push(); tailMs = nv; return true
    }
    /** Set the absolute start (ms) by adjusting lead; clamped by window<300ms. A drag's moves
     *  record no undo of their own: onStripDown pushed one for the whole drag. */
    private fun setStart(s: Long) { lead(((cues[firstIdx].startMs - s) / NUDGE_MS * NUDGE_MS).toInt() - leadMs, record = false) }
    /**
     * Converts an absolute end into a tail quantised down to NUDGE_MS. Example: a cue ending at
     * 12000 and e=12370 gives 370/100*100 = 300. The caller's coerce keeps e at least
     * MIN_WINDOW_MS after startMs.
     */
    private fun setEnd(e: Long) { tail(((e - cues[lastIdx].endMs) / NUDGE_MS * NUDGE_MS).toInt() - tailMs, record = false) }
    /**
     * Clamped into the current span and previewed at once; one undo entry per nudge.
     */
    fun nudgeFrame(deltaMs: Long) { push(); frameMs = (frame() + deltaMs).coerceIn(startMs, endMs); host.previewFrame(frameMs) }

    /**
     * Joins the chosen cues' text with single spaces, turning internal newlines into spaces.
     */
    fun sentence(): String = (firstIdx..lastIdx).joinToString(" ") { cues[it].text.replace('\n', ' ').trim() }
    /** Furigana sentence built from EXACTLY the chosen cues (not padding). */
    fun sentenceFurigana(): String {
        // Uses the cue times without lead/tail, so padding never pulls in furigana from
        // neighbouring lines.
        val s = cues[firstIdx].startMs; val e = cues[lastIdx].endMs
        // Strict overlap test: an XRT cue ending exactly at s, or starting exactly at e, is
        // excluded.
        return xrtCues.filter { it.endMs > s && it.startMs < e }
            .map { ReadingUtils.buildFuriganaSentence(it.words) }.filter { it.isNotEmpty() }.joinToString(" ")
    }
    /**
     * Fields not listed are kept from base; frame is clamped so a frame left outside the span
     * after trimming still lands inside it.
     */
    fun spec(): PlayerState.CardSpec = base.copy(
        sentence = sentence(), furigana = sentenceFurigana(),
        startMs = startMs, endMs = endMs, frame = frame().coerceIn(startMs, endMs))

    // ── remote actions ──────────────────────────────────────────────────────
    fun handleAction(a: Action, focusedId: String?): Boolean {
        // Returns true when the action was consumed; unlisted actions return false so the caller
        // can handle them.
        when (a) {
            Action.BOUND_DEC -> adjustBoundary(-1)
            Action.BOUND_INC -> adjustBoundary(+1)
            Action.PLAY_PAUSE, Action.MINE -> togglePreview()
            Action.MENU -> create()
            Action.FRAME_BACK -> nudgeFrame(-500)
            Action.FRAME_FWD -> nudgeFrame(+500)
            Action.EDIT -> undo()
            // Left/right move the frame by 100 ms only while the screenshot slider has focus;
            // otherwise they fall through for focus navigation.
            Action.LEFT -> if (focusedId == "ce_shot") nudgeFrame(-100) else return false
            Action.RIGHT -> if (focusedId == "ce_shot") nudgeFrame(+100) else return false
            Action.REWIND, Action.FORWARD, Action.PREV_CUE, Action.NEXT_CUE -> return true // swallowed, no seek
            Action.BACK -> host.close()
            else -> return false
        }
        // Every branch that did not return early counts as consumed, even when the mutation it
        // called was refused.
        return true
    }
    /** BOUND_DEC/INC adjust the boundary chosen by the current hold. */
    private fun adjustBoundary(dir: Int) {
        // Hold 1 or 2 works on the start and 3 or 4 on the end; any other value makes the action a
        // no-op. DEC with hold 1 adds lead, moving the start earlier, so DEC always moves a
        // boundary left.
        when (host.hold) {
            1 -> if (dir < 0) lead(+STEP_MS) else lead(-STEP_MS)      // HOLD_START
            2 -> if (dir < 0) prepend() else unprepend()      // HOLD_START: cue granularity
            3 -> if (dir < 0) tail(-STEP_MS) else tail(+STEP_MS)      // HOLD_END
            4 -> if (dir < 0) unappend() else append()        // HOLD_END: cue granularity
        }
    }
    private fun togglePreview() {
        // Previews exactly the padded span that the card would get.
        if (host.previewing) host.stopPreview() else host.playRange(startMs, endMs)
    }
    /**
     * Ignored while a create is in flight, so repeated MENU presses cannot submit twice.
     */
    private fun create() { if (!host.creating) host.create(spec()) }

    // ── strip geometry ──────────────────────────────────────────────────────
    private var viewStart = 0L; private var viewEnd = 1L
    /**
     * Set by drawStrip as [x, y, w, h]; pointer mapping depends on the latest draw.
     */
    var stripRect = floatArrayOf(0f, 0f, 0f, 0f); private set
    /**
     * Linear map over the strip width. Example: x=20, w=200, view 1000..5000; x=70 gives 1000 +
     * 50/200*4000 = 2000.
     */
    private fun xToMs(x: Float) = viewStart + ((x - stripRect[0]) / stripRect[2] * (viewEnd - viewStart)).toLong()
    /**
     * Inverse of xToMs over the same view range.
     */
    private fun msToX(ms: Long) = stripRect[0] + (ms - viewStart).toFloat() / (viewEnd - viewStart) * stripRect[2]

    /**
     * Which boundary a pointer press grabbed.
     */
    private enum class Drag { NONE, START, END }
    private var drag = Drag.NONE
    /** Hit-test the two boundary handles on DOWN; drag the nearer one if within reach, else nothing. */
    fun onStripDown(x: Float, hitDp: Float) {
        // Handle positions use the view range from the last drawStrip call.
        val sx = msToX(startMs); val ex = msToX(endMs)
        drag = when {
            // When both handles are in reach at equal distance, start wins because of the <=
            // comparison.
            abs(x - sx) <= hitDp && abs(x - sx) <= abs(x - ex) -> Drag.START
            abs(x - ex) <= hitDp -> Drag.END
            else -> Drag.NONE        // too far from both: grab nothing; move does nothing
        }
        if (drag != Drag.NONE) { push(); onStripMove(x) }   // one undo per drag
    }
    fun onStripMove(x: Float) {
        val ms = xToMs(x)
        when (drag) {
            // Start is kept at least MIN_WINDOW_MS before the current end, and never before 0.
            Drag.START -> setStart(ms.coerceIn(0L, endMs - MIN_WINDOW_MS))
            // End is limited to the visible view end, so a drag cannot push it past the strip.
            Drag.END -> setEnd(ms.coerceIn(startMs + MIN_WINDOW_MS, viewEnd))
            else -> {}
        }
    }
    /**
     * Applies the release position as a final move, then ends the drag.
     */
    fun onStripUp(x: Float) { onStripMove(x); drag = Drag.NONE }
    /**
     * Exposes whether a boundary drag is in progress.
     */
    val dragging get() = drag != Drag.NONE

    // Screenshot rect for tap/drag hit-test (set during draw).
    private var shotDragging = false
    /**
     * Set by drawShotSlider each frame: the large slider in drag mode, otherwise the inline one.
     */
    var shotRect = floatArrayOf(0f, 0f, 0f, 0f); private set

    private fun shotXToMs(x: Float): Long {
        // Before the slider has been drawn, the width is 0; the current frame is returned instead
        // of dividing by zero.
        if (shotRect[2] <= 0f) return frame()
        val t = (x - shotRect[0]) / shotRect[2]
        // Maps the slider fraction onto the padded span. Example: span 2000..6000 at 25% gives
        // 3000.
        return startMs + (t * (endMs - startMs)).toLong()
    }
    /** Screenshot press → enter drag mode (push undo, set frame). */
    fun onShotDown(x: Float) { shotDragging = true; push(); onShotMove(x) }
    /** Screenshot drag → model update + preview frame. */
    fun onShotMove(x: Float) { frameMs = shotXToMs(x).coerceIn(startMs, endMs); host.previewFrame(frameMs) }
    /** Release → final preview frame at that ms; drag mode ends. */
    fun onShotUp(x: Float) { onShotMove(x); host.previewFrame(frame()); shotDragging = false }
    /**
     * Read by draw to switch to the frame-slider-only layout.
     */
    val shotDrag get() = shotDragging

    /**
     * Formats as minutes:seconds.tenths. Example: 75430 gives s=75, so "1:15.4".
     */
    private fun mmss(ms: Long): String { val s = ms.coerceAtLeast(0) / 1000
        return "%d:%02d.%d".format(s / 60, s % 60, (ms % 1000) / 100) }

    // ── draw ────────────────────────────────────────────────────────────────
    fun draw(rc: RC, focusedId: String?) {
        // Lays out a centred panel top to bottom, advancing y section by section; panelH must sum
        // the same pieces so the panel is vertically centred.
        val d = rc.density; val eink = host.eink
        // Compact layout applies when the surface is under 430 dp tall and shrinks the gaps, fonts
        // and rows.
        val compact = rc.h < 430 * d
        val gap = if (compact) 6f * d else 8f * d
        // Panel width is the screen minus 12 dp margins each side, capped at 600 dp.
        val panelW = min(rc.w - 24f * d, 600f * d); val panelX = (rc.w - panelW) / 2f
        val small = rc.sp(11); val sz = rc.sp(if (compact) 14 else 15); val big = rc.sp(if (compact) 16 else 18)
        val btnH = if (compact) 34f * d else 40f * d
        val hdrH = if (compact) 22f * d else 26f * d
        val stripH = if (compact) 46f * d else 60f * d; val shotH = if (compact) 52f * d else 68f * d
        val x0 = panelX + 12f * d; val inner = panelW - 24f * d; val rightX = x0 + inner

        // panel + sentence (ruby, underline surface, wrapped)
        val sent = sentence(); val si = sent.indexOf(surface); val hl = if (si >= 0 && surface.isNotEmpty()) si else null
        // Only the first occurrence of surface is underlined; an empty or missing surface leaves
        // the sentence unmarked.
        val marked = if (hl != null) sent.substring(0, hl) + "<u>" + surface + "</u>" + sent.substring(hl + surface.length) else sent
        val parsed = RichText.parse(marked)
        // Long sentences are cut to 2 or 3 laid-out lines so the panel height stays bounded.
        val lines = RichText.layout(rc, parsed, sz, inner).take(if (compact) 2 else 3)
        val sentH = RichText.height(rc, lines, sz, 1.3f)
        val hint = host.gamepad
        val legendH = if (hint) rc.textHeight(small) + gap else 0f   // hold-cheatsheet row
        // The 14 dp term matches the span readout row; legendH is 0 without a gamepad.
        val panelH = d * 10 + hdrH + gap + sentH + 14 * d + gap + stripH + gap + btnH + gap + shotH + gap + btnH + legendH + d * 10
        // Centred vertically but kept at least 6 dp from the top when the panel is taller than the
        // screen.
        val panelY = ((rc.h - panelH) / 2f).coerceAtLeast(d * 6)

        // ── Shot-drag mode: only the frame slider and its caption are drawn. ──
        if (shotDrag && shotRect[2] > 0f) {
            // In shot-drag mode, the caption is centred 8 dp above the slider and the rest of the
            // panel is skipped, so shotRect keeps the rect from the last full draw.
            val sh = shotRect; val cap = "screenshot " + mmss(frame())
            val csz = rc.sp(12); rc.text(cap, sh[0] + (sh[2] - rc.measureText(cap, csz)) / 2f, sh[1] - 8f * d, csz, rc.textR, rc.textG, rc.textB)
            drawShotSlider(rc, sh[0], sh[1], sh[2], sh[3], focusedId)
            return
        }

        // The panel is fully opaque on e-ink, where translucency would not render well.
        rc.solid(panelX, panelY, panelW, panelH, rc.panelR, rc.panelG, rc.panelB, if (eink) 1f else 0.96f)
        rc.border(panelX, panelY, panelW, panelH, 1f * d, if (eink) rc.textR else rc.dimR, if (eink) rc.textG else rc.dimG, if (eink) rc.textB else rc.dimB, if (eink) 1f else 0.5f)
        // A no-op tappable covering the panel absorbs taps so they do not reach layers beneath the
        // modal.
        rc.tappable(panelX, panelY, panelW, panelH, Layer.MODAL) {}
        var y = panelY + d * 10

        // Header: expression + reading + ×
        val kana = plainReading()
        // The reading is appended in brackets only when it differs from the expression; the width
        // leaves 48 dp for the close button.
        rc.textClipped("Card · " + base.expression + if (kana.isNotEmpty() && kana != base.expression) "（" + kana + "）" else "", x0, rc.textMidY(y, hdrH, big), big, inner - 48f * d, rc.textR, rc.textG, rc.textB)
        button(rc, "ce_close", rightX - 36 * d, y - 3 * d, 36 * d, hdrH + 6 * d, "×", focusedId, true, false, false, if (hint) "B" else null) { host.close() }
        y += hdrH + gap

        // Sentence with ruby (furigana hovering above), surface underlined.
        RichText.draw(rc, parsed, lines, x0, y, sz, rc.textR, rc.textG, rc.textB, 1.3f)
        // The sentence has already been drawn with the layout computed for the height, so the
        // advance matches.
        y += sentH

        // Span readout
        val end = (cueCount > 1); val span = (cueCount.toString() + " cue" + (if (end) "s" else "")) +
            " · " + mmss(startMs) + " → " + mmss(endMs) + " · " + "%.1f".format((endMs - startMs) / 1000f) + " s"
        // Pluralises "cue" only when more than one is chosen, and shows the padded duration in
        // seconds.
        rc.text(span, x0, y + rc.textAscent(small) + 1 * d, small, rc.dimR, rc.dimG, rc.dimB)
        y += 14 * d + gap

        // THE STRIP — hero of the row.
        drawStrip(rc, x0, y, inner, stripH, focusedId); y += stripH + gap

        // Boundary row: start group on the left, end group on the right (each colour-keyed)
        boundaryRow(rc, x0, rightX, y, btnH, sz, small, focusedId); y += btnH + gap

        // Screenshot label + frame slider + video thumb.
        val thumbW = shotH * 16f / 9f; val thumbX = rightX - thumbW
        rc.text("Shot " + mmss(frame()), x0, rc.textMidY(y, shotH, small), small, rc.dimR, rc.dimG, rc.dimB)
        // The slider starts after the width of a sample label with the widest digits, so its
        // position does not shift as the time changes.
        val slX = x0 + rc.measureText("Shot 88:88.8  ", small)
        // A 26 dp-tall slider, centred in the row, spans from the label to 10 dp before the
        // thumbnail.
        drawShotSlider(rc, slX, (shotH - 26f * d) / 2f + y, thumbX - 10f * d - slX, 26f * d, focusedId)
        host.drawVideoThumb(rc, thumbX, y, thumbW, shotH)
        rc.border(thumbX, y, thumbW, shotH, 1f * d, if (host.eink) rc.textR else rc.dimR, if (host.eink) rc.textG else rc.dimG, if (host.eink) rc.textB else rc.dimB, if (host.eink) 1f else 0.6f)
        y += shotH + gap

        // Action row
        val ca = if (host.creating) "Creating…" else if (host.createStatus == "!") "Failed — retry" else "Create card"
        // Sized for the longest of its three labels so the button does not resize between states.
        val caw = rc.measureText("Failed — retry", sz) + 28 * d
        button(rc, "ce_create", rightX - caw, y, caw, btnH, ca, focusedId, !host.creating, true, false, if (hint) "Start" else null) { create() }
        val cw = rc.measureText("Cancel", sz) + 24 * d
        button(rc, "ce_cancel", rightX - caw - gap - cw, y, cw, btnH, "Cancel", focusedId, true, false, false, null) { host.close() }
        val uw = rc.measureText("Undo", sz) + 24 * d
        button(rc, "ce_undo", x0, y, uw, btnH, "Undo", focusedId, undo.isNotEmpty(), false, false, if (hint) "Y" else null) { undo() }
        // While idle, the label shows the length that would play.
        val pvLabel = if (host.previewing) "■ stop" else "▶ %.1f s".format((endMs - startMs) / 1000f)
        val pvW = rc.measureText("▶ 88.8 s", sz) + 20 * d
        // Centre Preview between Undo and Cancel.
        val pvLx = x0 + uw + gap
        // Right limit of the free gap: left of the Cancel button, which sits left of Create.
        val pvRx = rightX - caw - gap - cw - gap
        // Preview is centred in the gap and, when the gap is too narrow, pinned to its left edge
        // instead.
        val pvX = pvLx + (pvRx - pvLx - pvW) / 2f
        button(rc, "ce_preview", pvX.coerceAtLeast(pvLx), y, pvW, btnH, pvLabel, focusedId, true, host.previewing, false, if (hint) "X" else null) { togglePreview() }

        // Hold-cheatsheet row (gamepads only), hold buttons in their hold colours.
        if (hint) {
            // The legend row sits below the action row, already counted in panelH via legendH.
            y += btnH + gap
            var lx = x0
            val lightB = holdColor(rc, false); val orangeL = holdColor(rc, true)
            lx = drawSeg(rc, lx, y, small, "hold ")
            lx = drawSeg(rc, lx, y, small, "L1", lightB); lx = drawSeg(rc, lx, y, small, "/"); lx = drawSeg(rc, lx, y, small, "L2", orangeL)
            lx = drawSeg(rc, lx, y, small, " Start · "); lx = drawSeg(rc, lx, y, small, "R1", lightB); lx = drawSeg(rc, lx, y, small, "/"); lx = drawSeg(rc, lx, y, small, "R2", orangeL)
            lx = drawSeg(rc, lx, y, small, " End · then D-pad ←→")
        }
    }
    /**
     * Draws one inline text piece and returns the x where the next piece starts; dim colour unless
     * one is given.
     */
    private fun drawSeg(rc: RC, x: Float, y: Float, small: Int, t: String, col: Triple<Float,Float,Float>? = null): Float {
        val cc = col ?: Triple(rc.dimR, rc.dimG, rc.dimB)
        rc.text(t, x, rc.textMidY(y, rc.textHeight(small), small), small, cc.first, cc.second, cc.third)
        return x + rc.measureText(t, small)
    }
    /** E-ink: text colour. Otherwise orange for cue-level holds, accent for ms-level holds. */
    private fun holdColor(rc: RC, cue: Boolean): Triple<Float, Float, Float> {
        // On e-ink, both hold kinds use the text colour, since accents would not show.
        if (host.eink) return Triple(rc.textR, rc.textG, rc.textB)
        return if (cue) Triple(0.96f, 0.62f, 0.15f) else Triple(rc.accentR, rc.accentG, rc.accentB)
    }

    // ── boundary row with grouped hold backplates ──────────────────────────
    private fun boundaryRow(rc: RC, x0: Float, rightEdge: Float, y: Float, h: Float, sz: Int, small: Int, focusedId: String?) {
        // Each group is four 40 dp buttons with 4 dp gaps; start is left-aligned and end
        // right-aligned.
        val d = rc.density; val bw = 40f * d; val g = 4f * d
        // held boundary → hi-lit colour into ITS quartet (each button still a separate
        // focusable; the colour only flags which group the hold targets).
        val hold = host.hold
        // Hold 4 (cue-level end) gets the cue colour and hold 3 the ms colour; other holds leave
        // the end group unlit.
        val tailHi = if (hold == 3 || hold == 4) holdColor(rc, hold == 4) else null
        val leadHi = if (hold == 1 || hold == 2) holdColor(rc, hold == 2) else null
        // Both groups have the same width, 4 × 40 + 3 × 4 dp, scaled by density.
        val leadW = 4 * bw + 3 * g; val tailW = leadW
        // ── group backplates ──
        groupGlow(rc, d, y, leadW, h, x0, leadHi)
        var bx = x0
        // The enabled flags repeat each mutator's own guard, so a button greys out exactly when
        // its call would be refused.
        button(rc, "ce_s0", bx, y, bw, h, "⏮", focusedId, firstIdx > 0 && cueCount < CAP_CUES, false, false, null) { prepend() }; bx += bw + g
        button(rc, "ce_s1", bx, y, bw, h, "◀", focusedId, leadMs < MAX_PAD_MS, false, false, null) { lead(+STEP_MS) }; bx += bw + g   // more lead
        button(rc, "ce_s2", bx, y, bw, h, "▶", focusedId, leadMs > MIN_PAD_MS, false, false, null) { lead(-STEP_MS) }; bx += bw + g   // less lead (trim)
        button(rc, "ce_s3", bx, y, bw, h, "⏭", focusedId, firstIdx < baseIdx, false, false, null) { unprepend() }
        // end group (right-aligned)
        val ex = rightEdge - tailW
        // The end group starts at rightEdge minus its width so its last button meets the panel's
        // inner edge.
        groupGlow(rc, d, y, tailW, h, ex, tailHi)
        bx = ex
        button(rc, "ce_e0", bx, y, bw, h, "⏮", focusedId, lastIdx > baseIdx, false, false, null) { unappend() }; bx += bw + g
        button(rc, "ce_e1", bx, y, bw, h, "◀", focusedId, tailMs > MIN_PAD_MS, false, false, null) { tail(-STEP_MS) }; bx += bw + g    // trim
        button(rc, "ce_e2", bx, y, bw, h, "▶", focusedId, tailMs < MAX_PAD_MS, false, false, null) { tail(+STEP_MS) }; bx += bw + g    // extend
        button(rc, "ce_e3", bx, y, bw, h, "⏭", focusedId, lastIdx < cues.size - 1 && cueCount < CAP_CUES, false, false, null) { append() }
    }
    /**
     * Draws nothing when the group is not the hold target.
     */
    private fun groupGlow(rc: RC, d: Float, y: Float, groupW: Float, h: Float, gx: Float, hi: Triple<Float,Float,Float>?) {
        if (hi == null) return
        // The fill is transparent on e-ink, leaving only the border to mark the group.
        rc.solid(gx - 3f * d, y - 3f * d, groupW + 6f * d, h + 6f * d, hi.first, hi.second, hi.third, if (host.eink) 0f else 0.14f)
        rc.border(gx - 3f * d, y - 3f * d, groupW + 6f * d, h + 6f * d, 2f * d, hi.first, hi.second, hi.third)
    }

    // ── screenshot slider (single owner; same logic for tap-drag) ──────────
    private fun drawShotSlider(rc: RC, x: Float, y: Float, w: Float, h: Float, focusedId: String?) {
        val d = rc.density
        // Stores the drawn rect so that shotXToMs and the shot handlers map against what is on
        // screen.
        shotRect = floatArrayOf(x, y, w, h)
        // Captures left/right so they reach handleAction as frame nudges instead of moving focus;
        // activating it toggles preview.
        val focused = rc.focusable("ce_shot", x, y, w, h, Layer.MODAL, ring = false,
            captures = { it == Dir.LEFT || it == Dir.RIGHT }) { togglePreviewPublic() }
        val midY = y + h / 2
        rc.solid(x, midY - 1.5f * d, w, 3f * d, rc.dimR, rc.dimG, rc.dimB, if (host.eink) 0.6f else 0.45f)
        // default-frame tick (origin)
        val dt = (((cues[baseIdx].startMs + cues[baseIdx].endMs) / 2 - startMs).toFloat() / (endMs - startMs).coerceAtLeast(1)).coerceIn(0f, 1f)
        rc.solid(x + w * dt - 0.5f * d, midY - 5f * d, 1f * d, 10f * d, rc.dimR, rc.dimG, rc.dimB, 0.7f)
        // thumb
        val newT = ((frame() - startMs).toFloat() / (endMs - startMs).coerceAtLeast(1)).coerceIn(0f, 1f)
        // The thumb is accent-coloured only after the frame has been moved off the default.
        val tx = x + w * newT; val thumbW = 14f * d; val moved = frameMs >= 0
        rc.solid(tx - thumbW / 2, midY - thumbW / 2, thumbW, thumbW, if (moved) rc.accentR else rc.textR, if (moved) rc.accentG else rc.textG, if (moved) rc.accentB else rc.textB)
        if (host.eink) rc.border(tx - thumbW / 2, midY - thumbW / 2, thumbW, thumbW, 1f * d, rc.textR, rc.textG, rc.textB)
        if (focused) rc.border(x, y, w, h, 2f * d, rc.accentR, rc.accentG, rc.accentB)
    }
    /**
     * Wraps togglePreview as the slider's activation callback.
     */
    private fun togglePreviewPublic() { togglePreview() }

    /** Plain kana reading for the header (strip any "kanji[kana]" → just kana). */
    private fun plainReading(): String {
        // Used only for the panel header.
        val r = base.reading
        // Readings without brackets are returned trimmed as they are.
        if (!r.contains('[')) return r.trim()
        val sb = StringBuilder(); var inBr = false
        // Inside brackets every character is kept; outside them only kana-block characters are
        // kept. Example: "漢字[かんじ]" gives "かんじ".
        for (c in r) when {
            c == '[' -> inBr = true; c == ']' -> inBr = false
            inBr -> sb.append(c)
            c != ' ' -> if (c.code in 0x3040..0x30FF) sb.append(c)
        }
        // Falls back to the trimmed original when filtering leaves nothing.
        return sb.toString().ifEmpty { r.trim() }
    }

    // ── focusable button ────────────────────────────────────────────────────
    private fun button(rc: RC, id: String, x: Float, y: Float, w: Float, h: Float, label: String,
        focusedId: String?, enabled: Boolean, primary: Boolean, initial: Boolean, hint: String?, action: () -> Unit) {
        // Draws and registers one focusable button; label and hint are faded when disabled.
        val d = rc.density
        // Disabled buttons stay focusable; only the action is suppressed, so focus navigation does
        // not skip them.
        val focused = rc.focusable(id, x, y, w, h, Layer.MODAL, initial, false, action = { if (enabled) action() })
        // Disabled buttons draw at 35% alpha.
        val a = if (enabled) 1f else 0.35f
        rc.solid(x, y, w, h, rc.bgR, rc.bgG, rc.bgB, if (host.eink) 1f else 0.6f)
        if (primary && enabled) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
        when {
            focused -> rc.border(x, y, w, h, 2f * d, rc.accentR, rc.accentG, rc.accentB)
            primary -> rc.border(x, y, w, h, 2f * d, rc.accentR, rc.accentG, rc.accentB, a)
            else -> rc.border(x, y, w, h, 1f * d, if (host.eink) rc.textR else rc.dimR, if (host.eink) rc.textG else rc.dimG, if (host.eink) rc.textB else rc.dimB, if (host.eink) a else 0.5f * a)
        }
        val sz = rc.sp(15); val lw = rc.measureText(label, sz)
        rc.text(label, x + (w - lw) / 2f, rc.textMidY(y, h, sz), sz, rc.textR, rc.textG, rc.textB, a)
        if (hint != null) {   // tiny button-letter hint on the controller
            val hs = rc.sp(9); val hw = rc.measureText(hint, hs)
            rc.text(hint, x + w - hw - 3 * d, y + 2 * d + rc.textAscent(hs), hs, rc.accentR, rc.accentG, rc.accentB, a * 0.9f)
        }
    }

    // ── the strip ───────────────────────────────────────────────────────────
    private fun drawStrip(rc: RC, x: Float, y: Float, w: Float, h: Float, focusedId: String?) {
        val d = rc.density
        // Padding in ms shown on each side of the span when no neighbour cue widens the view.
        val zoom = 2500L
        // Example: span 10000..12000 gives a default view of 7500..14500.
        val vs0 = (startMs - zoom).coerceAtLeast(0); val ve0 = endMs + zoom
        // Let the span EXPAND into adjacent real subtitles: pull a neighbour cue edge
        // into view if it lies just beyond the default window (within 6 s of the span).
        val vsNeigh = cues.getOrNull(firstIdx - 1)?.startMs
        val veNeigh = cues.getOrNull(lastIdx + 1)?.endMs
        // Widens the view to a previous cue's start when it is beyond the default window but under
        // 6 s before the span. Example: a neighbour at 5000 with startMs 10000 gives viewStart
        // 4800.
        viewStart = if (vsNeigh != null && vsNeigh < vs0 && startMs - vsNeigh < 6000) vsNeigh - 200 else vs0
        viewEnd = if (veNeigh != null && veNeigh > ve0 && veNeigh - endMs < 6000) veNeigh + 200 else ve0
        // The 200 ms margin can go negative for a neighbour near 0, so the start is floored again.
        if (viewStart < 0) viewStart = 0
        // Guarantees a positive range, since xToMs and msToX divide by its length.
        if (viewEnd <= viewStart) viewEnd = viewStart + 1000
        stripRect = floatArrayOf(x, y, w, h)
        // background
        rc.solid(x, y, w, h, rc.bgR, rc.bgG, rc.bgB, if (host.eink) 1f else 0.6f)
        // selection band
        val sx = msToX(startMs).coerceIn(x, x + w); val ex = msToX(endMs).coerceIn(x, x + w)
        // The band fill is transparent on e-ink; only the handles and top edge mark the span
        // there.
        rc.solid(sx, y, ex - sx, h, rc.accentR, rc.accentG, rc.accentB, if (host.eink) 0f else 0.18f)
        // cue ticks
        for (c in cues.indices) {
            val cue = cues[c]
            // Skips cues wholly outside the view; partly visible ones are clipped to the strip.
            if (cue.endMs < viewStart || cue.startMs > viewEnd) continue
            val cx0 = msToX(cue.startMs).coerceIn(x, x + w); val cx1 = msToX(cue.endMs).coerceIn(x, x + w)
            val picked = c in firstIdx..lastIdx
            if (picked) rc.solid(cx0, y + h - 3 * d, cx1 - cx0, 3 * d, rc.accentR, rc.accentG, rc.accentB, if (host.eink) 1f else 0.55f)
            else rc.solid(cx0, y + h - 3 * d, cx1 - cx0, 2 * d, rc.dimR, rc.dimG, rc.dimB, 0.5f)
        }
        // waveform bars (mirrored)
        val pk = host.peaks; val mid = y + h * 0.5f
        val colW = 2f * d
        // One bar per 2 dp column. Example: w=400 px at density 2 gives 100 columns; a 7000 ms
        // view is then 70 ms per column.
        val cols = (w / colW).toInt().coerceAtLeast(1)
        val msPerCol = (viewEnd - viewStart).toFloat() / cols
        val avail = h * 0.5f - 6 * d   // never fill the whole strip (keeps ticks readable)
        if (pk != null) {
            for (c in 0 until cols) {
                // Takes the peak over each column's time slice; bars are at least 1 dp tall, so
                // silence still shows.
                val v = pk.maxIn(viewStart + (c * msPerCol).toLong(), viewStart + ((c + 1) * msPerCol).toLong())
                val bh = (v * avail).coerceAtLeast(1f * d)
                // A column counts as in span if its slice overlaps startMs..endMs at all.
                val inSpan = ((viewStart + ((c + 1) * msPerCol).toLong()) > startMs) && (viewStart + (c * msPerCol).toLong() < endMs)
                if (inSpan) rc.solid(x + c * colW, mid - bh, colW - 0.5f * d, 2 * bh, rc.textR, rc.textG, rc.textB, if (host.eink) 1f else 0.9f)
                else rc.solid(x + c * colW, mid - bh, colW - 0.5f * d, 2 * bh, rc.dimR, rc.dimG, rc.dimB, if (host.eink) 0.6f else 0.45f)
            }
        } else {
            val msg = "waveform unavailable"; val ms = rc.sp(11)
            rc.text(msg, x + (w - rc.measureText(msg, ms)) / 2f, rc.textMidY(y, h, ms), ms, rc.dimR, rc.dimG, rc.dimB)
        }
        // ── draggable handles: the held one is hi-lit and drawn wider ──
        val hold = host.hold
        // A held start handle takes the hold colour; otherwise both handles use the accent.
        val leadCol = if (hold == 1 || hold == 2) holdColor(rc, hold == 2) else Triple(rc.accentR, rc.accentG, rc.accentB)
        val tailCol = if (hold == 3 || hold == 4) holdColor(rc, hold == 4) else Triple(rc.accentR, rc.accentG, rc.accentB)
        // top edge of the selection
        rc.solid(sx, y, (ex - sx).coerceAtLeast(0f), 2f * d, rc.accentR, rc.accentG, rc.accentB)
        val leadW = if (hold == 1 || hold == 2) 4f * d else 3f * d
        val tailW = if (hold == 3 || hold == 4) 4f * d else 3f * d
        // Handles are centred on the boundary x and are 1 dp wider while held.
        rc.solid(sx - leadW / 2, y, leadW, h, leadCol.first, leadCol.second, leadCol.third)
        rc.solid(ex - tailW / 2, y, tailW, h, tailCol.first, tailCol.second, tailCol.third)
        // notches at the top, outside each handle
        val nW = 6f * d; val nH = 7f * d
        rc.solid(sx - nW, y, nW, nH, leadCol.first, leadCol.second, leadCol.third)
        rc.solid(ex, y, nW, nH, tailCol.first, tailCol.second, tailCol.third)
        if (host.eink) rc.border(x, y, w, h, 1f * d, rc.textR, rc.textG, rc.textB)
        // time labels
        val ts = rc.sp(9); rc.text(mmss(viewStart), x + 2 * d, y + h - 2 * d, ts, rc.dimR, rc.dimG, rc.dimB)
        val el = mmss(viewEnd); rc.text(el, x + w - rc.measureText(el, ts) - 2 * d, y + h - 2 * d, ts, rc.dimR, rc.dimG, rc.dimB)
    }

    companion object {
        /**
         * CAP_CUES limits the cues in a span, the pad range bounds lead and tail, MIN_WINDOW_MS is
         * the shortest padded window allowed, NUDGE_MS is the drag quantum and STEP_MS the
         * button/hold step.
         */
        const val CAP_CUES = 6
        const val MAX_PAD_MS = 5000
        const val MIN_PAD_MS = -2000
        const val MIN_WINDOW_MS = 300L
        const val NUDGE_MS = 100L
        const val STEP_MS = 200
    }
}
