/*
 * Draws a scrolling credits screen from Credits.sections and scrolls it to follow focus. Each draw
 * lays rows out from the shared app.scrollY, records every row's top and the screen height, and
 * sets app.contentHeight. The next update reads those values to decide whether a newly focused row
 * must be brought into view.
 */
package com.jalnonia.v2

import com.jalnonia.Credits
import com.jalnonia.Lang

class CreditsState : GameState {
    /**
     * pad and contentW are taken from the first frame only and then kept for the life of the
     * screen.
     */
    private var layoutDone = false
    private var pad = 0f
    private var contentW = 0f

    private var lastFocusId: String? = null
    /**
     * Row tops are in screen coordinates as of the last draw; update adds scrollY back to get
     * their place in the content.
     */
    private val rowYById = HashMap<String, Float>()
    private var rowH = 0f
    private var screenH = 0f

    /**
     * Greedy wrap: each word joins the current line while the measured result fits maxW. Text with
     * no words gives an empty list.
     */
    private fun wrap(rc: RC, text: String, size: Int, maxW: Float): List<String> {
        val out = ArrayList<String>()
        var line = ""
        for (w in text.split(' ')) {
            val test = if (line.isEmpty()) w else "$line $w"
            if (rc.measureText(test, size) <= maxW) { line = test; continue }
            if (line.isNotEmpty()) out.add(line)
            line = w
            // A word wider than the line is cut into pieces that fit.
            while (rc.measureText(line, size) > maxW && line.length > 1) {
                // cut starts one character short and shrinks until the prefix fits, but never
                // below 1, so each piece holds at least one character and the loop always ends.
                var cut = line.length - 1
                while (cut > 1 && rc.measureText(line.substring(0, cut), size) > maxW) cut--
                out.add(line.substring(0, cut))
                line = line.substring(cut)
            }
        }
        if (line.isNotEmpty()) out.add(line)
        return out
    }

    override fun init(app: App) {
        app.scrollY = 0f
        lastFocusId = null
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) {
            // A BACK action returns at once, before any focus scrolling.
            if (a == Action.BACK) { app.goBack(); return }
        }
        val fid = app.focusManager.focusedId
        // Scrolling reacts only when focus moves to a new id, and only after a draw has set
        // screenH.
        if (fid != lastFocusId && fid != null && screenH > 0f) {
            lastFocusId = fid
            if (fid == "back") {
                app.smoothScrollTo(0f)
            } else {
                rowYById[fid]?.let { rowY ->
                    val absY = rowY + app.scrollY
                    // Example: screenH 800, scrollY 0, pad 24, rowH 78 and a row at 760 gives 838
                    // > 800, so the target is 760 + 78 - 800 + 24 = 62.
                    if (absY + rowH > app.scrollY + screenH) {
                        app.smoothScrollTo(absY + rowH - screenH + pad)
                    }
                    if (absY < app.scrollY) {
                        app.smoothScrollTo((absY - pad).coerceAtLeast(0f))
                    }
                }
            }
        }
    }

    override fun draw(app: App, rc: RC) {
        if (!layoutDone) {
            pad = rc.dp(24f)
            contentW = rc.w - pad * 2
            layoutDone = true
        }
        screenH = rc.h
        rc.bg()

        val headSize = rc.sp(24)
        val itemSize = rc.sp(16)
        val smallSize = rc.sp(13)
        val labelSize = rc.sp(13)
        // y is in screen coordinates, starting one pad below the top of the content.
        var y = pad - app.scrollY

        val btnW = rc.measureText("\u2190", rc.sp(20)) + rc.dp(24f)
        if (rc.focusable("back", pad, y, btnW, rc.dp(54f), Layer.CONTENT, false, false) {
            app.goBack()
        }) {
            rc.border(pad, y, btnW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text("\u2190", pad + rc.dp(12f), y + rc.dp(36f), rc.sp(20), rc.textR, rc.textG, rc.textB)
        rc.text(Lang.s("credits"), pad + btnW + rc.dp(16f), y + rc.dp(38f), headSize,
            rc.textR, rc.textG, rc.textB)
        y += rc.dp(54f) + rc.dp(16f)

        rowH = rc.dp(78f)
        // true only for the first credit row of the first section.
        var first = true
        for (section in Credits.sections) {
            rc.text(section.title, pad, y + rc.dp(18f), labelSize, rc.accentR, rc.accentG, rc.accentB)
            y += rc.dp(28f)
            for ((k, entry) in section.entries.withIndex()) {
                val rx = pad - rc.dp(8f)
                val rw = contentW + rc.dp(16f)
                // Ids join the section title and the entry index, so sections with equal titles
                // yield equal ids.
                val rid = "credit_" + section.title + "_" + k
                rowYById[rid] = y
                val focused = rc.focusable(rid, rx, y, rw, rowH, Layer.CONTENT, first, false) { }
                first = false
                if (focused) {
                    rc.border(rx, y, rw, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
                }
                val licW = rc.measureText(entry.licence, smallSize)
                // The name is clipped short of the right-aligned licence plus a 16dp gap.
                rc.textClipped(entry.name, pad, y + rc.dp(24f), itemSize,
                    contentW - licW - rc.dp(16f), rc.textR, rc.textG, rc.textB)
                rc.text(entry.licence, rc.w - pad - licW, y + rc.dp(24f),
                    smallSize, rc.textR, rc.textG, rc.textB)
                rc.textClipped(entry.what, pad, y + rc.dp(47f), smallSize, contentW,
                    rc.dimR, rc.dimG, rc.dimB)
                rc.textClipped(entry.url, pad, y + rc.dp(67f), smallSize, contentW,
                    rc.dimR, rc.dimG, rc.dimB, 0.8f)
                rc.solid(pad, y + rowH - rc.dp(1f), contentW, rc.dp(1f),
                    rc.dimR, rc.dimG, rc.dimB, 0.2f)
                y += rowH
            }
            if (section.note.isNotEmpty()) {
                y += rc.dp(8f)
                for (line in wrap(rc, section.note, smallSize, contentW)) {
                    rc.text(line, pad, y + rc.dp(16f), smallSize, rc.dimR, rc.dimG, rc.dimB)
                    y += rc.dp(20f)
                }
            }
            y += rc.dp(24f)
        }
        // Adding scrollY back turns the final screen y into the full content height, plus a bottom
        // pad.
        app.contentHeight = y + app.scrollY + pad
    }

    override fun cleanup(app: App) {
        app.scrollY = 0f
    }
}
