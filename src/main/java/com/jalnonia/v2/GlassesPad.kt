/*
 * Draws a phone-screen control pad and turns touches on it into Actions added to app.actionQueue.
 * onSizeChanged lays out the rectangles of the zones, and both onDraw and onTouchEvent read those
 * same rectangles, so drawing and hit-testing always agree. The pressed field links the two: a
 * touch sets it, and drawing highlights that zone.
 */
package com.jalnonia.v2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/** On-phone touch pad: draws each [Action] as a button and posts it to the app's action queue. */
class GlassesPad(ctx: Context, private val app: App) : View(ctx) {

    /**
     * onSizeChanged relies on this order: indices 0 to 4 become the directional cross and 5 to 8
     * the strip. Adding or moving a zone means changing that layout too.
     */
    private val zones = listOf(
        Zone(Action.UP, "▲", "up"),
        Zone(Action.LEFT, "◀", "prev"),
        Zone(Action.SELECT, "●", "select", strong = true),
        Zone(Action.RIGHT, "▶", "next"),
        Zone(Action.DOWN, "▼", "down"),
        Zone(Action.BACK, "↩", "back"),
        Zone(Action.PLAY_PAUSE, "▶⏸", "play"),
        Zone(Action.MINE, "＋", "mine", strong = true),
        Zone(Action.EDIT, "✎", "edit"),
    )

    private val bg = Paint().apply { color = 0xFF07070F.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1A1A2E.toInt() }
    private val fillOn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBB86FC.toInt() }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFFFFF; style = Paint.Style.STROKE }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); textAlign = Paint.Align.CENTER }
    private val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFFFFF; textAlign = Paint.Align.CENTER }

    /**
     * This is the zone under the finger since the last ACTION_DOWN, or null when that touch missed
     * every zone; only this zone is filled with fillOn.
     */
    private var pressed: Zone? = null

    init {
        isClickable = true
        isHapticFeedbackEnabled = true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        val d = resources.displayMetrics.density
        val gap = 6 * d
        val portrait = h >= w

        // The directional cross, centred horizontally in portrait and on the left in landscape.
        val cell: Float
        val rx: Float
        val ry: Float
        val strip: RectF
        if (portrait) {
            // For example, w=1000 and h=2000 give cell=min(300,400)=300, with the cross centred at
            // (500, 800).
            cell = min(w * 0.30f, h * 0.20f)
            rx = w / 2f
            ry = h * 0.40f
            // The action strip sits below the pad.
            val bh = min(cell, h * 0.16f)
            strip = RectF(gap, h - bh - 24 * d, w - gap, h - 24 * d)
        } else {
            // The action strip sits on the right half.
            // Capped so the cross (1.5 cells right of 30 % of the width) stays left of the strip.
            cell = min(h * 0.30f, w * 0.13f)
            rx = w * 0.30f
            ry = h / 2f
            val bw = w * 0.5f
            strip = RectF(w - bw - gap, h * 0.5f - cell / 2f, w - gap, h * 0.5f + cell / 2f)
        }

        // Builds the cell at grid offset (cx,cy) from the cross centre, inset by gap on every
        // side, so neighbouring zones never touch and a touch in a gap hits nothing.
        fun r(cx: Int, cy: Int): RectF = RectF(
            rx + (cx - 0.5f) * cell + gap, ry + (cy - 0.5f) * cell + gap,
            rx + (cx + 0.5f) * cell - gap, ry + (cy + 0.5f) * cell - gap,
        )
        zones[0].rect.set(r(0, -1)); zones[1].rect.set(r(-1, 0)); zones[2].rect.set(r(0, 0))
        zones[3].rect.set(r(1, 0)); zones[4].rect.set(r(0, 1))
        // The strip holds the remaining zones, in order, in equal widths.
        val rest = 4
        // For example, a strip 988 wide with gap 6 gives bw=(988-18)/4=242.5.
        val bw = (strip.width() - gap * (rest - 1)) / rest
        for (i in 0 until rest) {
            zones[5 + i].rect.set(strip.left + i * (bw + gap), strip.top, strip.left + i * (bw + gap) + bw, strip.bottom)
        }

        stroke.strokeWidth = d * 1.5f
        glyph.textSize = cell * 0.42f
        small.textSize = d * 11f
        hint.textSize = d * 12f
    }

    override fun onDraw(c: Canvas) {
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)
        val d = resources.displayMetrics.density
        for (z in zones) {
            val down = z === pressed
            c.drawRoundRect(z.rect, 10 * d, 10 * d, if (down) fillOn else fill)
            c.drawRoundRect(z.rect, 10 * d, 10 * d, stroke)
            val cx = z.rect.centerX()
            val cy = z.rect.centerY()
            // Glyphs longer than one character, such as the play/pause pair, are drawn at 55%
            // size. The size is then set again from the up zone's height, so the shrink does not
            // build up from zone to zone.
            glyph.textSize = if (z.glyph.length > 1) glyph.textSize * 0.55f else glyph.textSize
            // The baseline moves down by 0.36 of the text size so the glyph sits roughly centred
            // in the zone.
            c.drawText(z.glyph, cx, cy + glyph.textSize * 0.36f, glyph)
            glyph.textSize = zones[0].rect.height() * 0.42f
            c.drawText(z.label, cx, z.rect.bottom - 8 * d, small)
        }
        c.drawText("Oros is on the glasses", width / 2f, 28 * d, hint)
    }

    /**
     * The rectangles stay empty until onSizeChanged runs, so before layout no touch matches a
     * zone.
     */
    private fun zoneAt(x: Float, y: Float): Zone? = zones.firstOrNull { it.rect.contains(x, y) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Only the first finger's down posts an action, and only once per press; holding the
            // finger down does not repeat it.
            MotionEvent.ACTION_DOWN -> {
                val z = zoneAt(e.x, e.y)
                pressed = z
                if (z != null) {
                    performHapticFeedback(
                        if (z.strong) HapticFeedbackConstants.LONG_PRESS else HapticFeedbackConstants.KEYBOARD_TAP)
                    app.actionQueue.add(z.action)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pressed = null
                invalidate()
            }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view, so UP
        // or CANCEL arrives and clears the highlight.
        return true
    }

    private class Zone(val action: Action, val glyph: String, val label: String, val strong: Boolean = false) {
        val rect = RectF()
    }
}
