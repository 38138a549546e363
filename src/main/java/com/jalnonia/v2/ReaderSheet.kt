package com.jalnonia.v2

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Singleton holding only the draw routine for the reader settings sheet; it keeps no state between
 * calls, so each frame redraws from the prefs passed in.
 */
object ReaderSheet {
    /**
     * Every control hands onApply a copy of prefs with one field changed. A tap anywhere on screen
     * outside the sheet calls onClose.
     */
    fun draw(
        rc: RC, prefs: ReaderPrefs, top: Float,
        fonts: List<String>, onApply: (ReaderPrefs) -> Unit, onClose: () -> Unit
    ) {
        val eink = rc.eink
        val small = rc.sp(14); val label = rc.sp(15)
        val smallLine = rc.textHeight(small); val smallAsc = rc.textAscent(small)
        // The sheet fills the width minus 16dp, capped at 440dp; at w=360dp it is 344dp wide and x
        // works out to 8dp, right-aligned.
        val pad = rc.dp(16f); val sheetW = min(rc.w - rc.dp(16f), rc.dp(440f))
        val x = rc.w - rc.dp(8f) - sheetW
        // nRows must equal the number of slider and chips calls below (3 + 4 = 7), because each
        // advances cy by one rowH; the height is then 32dp + 7×58dp = 438dp.
        val rowH = rc.dp(58f); val nRows = 7
        val h = pad * 2 + nRows * rowH
        val y0 = top + rc.dp(4f)

        rc.tappable(0f, 0f, rc.w, rc.h, Layer.CHROME) { onClose() }
        rc.tappable(x, y0, sheetW, h, Layer.CHROME) { }  // シート内のタップを背後へ通さない

        rc.solid(x, y0, sheetW, h, rc.panelR, rc.panelG, rc.panelB, if (eink) 1f else 0.97f)
        rc.border(x, y0, sheetW, h, 1f, rc.textR, rc.textG, rc.textB, if (eink) 1f else 0.2f)
        // Running row cursor shared by the local helpers, so the call order below sets the
        // vertical order of rows.
        var cy = y0 + pad
        val btn = rc.dp(40f)

        // ボタン・チップの下地（strong で強調）
        fun surface(x: Float, y: Float, w: Float, h: Float, strong: Boolean = false) {
            if (eink) {
                rc.solid(x, y, w, h, if (strong) rc.textR else rc.panelR, if (strong) rc.textG else rc.panelG, if (strong) rc.textB else rc.panelB)
                rc.border(x, y, w, h, 1f, rc.textR, rc.textG, rc.textB)
            } else if (strong) {
                rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, 0.35f)
            } else {
                rc.solid(x, y, w, h, rc.textR, rc.textG, rc.textB, 0.1f)
            }
        }

        // 強調された下地の上の文字色（e-ink では反転）
        fun strongText(strong: Boolean): Triple<Float, Float, Float> =
            if (strong && eink) Triple(rc.panelR, rc.panelG, rc.panelB)
            else Triple(rc.textR, rc.textG, rc.textB)

        // -/+ ボタンと段階つまみの行
        fun slider(title: String, value: String, steps: Int, current: Int, onStep: (Int) -> Unit) {
            rc.text(title, x + pad, cy + rc.dp(16f), label, rc.textR, rc.textG, rc.textB)
            // The value text is right-aligned so it ends at the right padding.
            rc.text(value, x + sheetW - pad - rc.measureText(value, small), cy + rc.dp(16f), small, rc.dimR, rc.dimG, rc.dimB)
            val ty = cy + rc.dp(24f)
            val minusX = x + pad; val plusX = x + sheetW - pad - btn
            surface(minusX, ty, btn, rc.dp(28f))
            rc.text("-", minusX + (btn - rc.measureText("-", label)) / 2, ty + rc.dp(20f), label, rc.textR, rc.textG, rc.textB)
            // The minus and plus handlers clamp to 0..steps-1. Their hit area is 40dp tall,
            // starting 6dp above the 28dp button face.
            rc.tappable(minusX, ty - rc.dp(6f), btn, rc.dp(40f), Layer.CHROME) { if (current > 0) onStep(current - 1) }
            surface(plusX, ty, btn, rc.dp(28f))
            rc.text("+", plusX + (btn - rc.measureText("+", label)) / 2, ty + rc.dp(20f), label, rc.textR, rc.textG, rc.textB)
            rc.tappable(plusX, ty - rc.dp(6f), btn, rc.dp(40f), Layer.CHROME) { if (current < steps - 1) onStep(current + 1) }
            // つまみ
            val tx = minusX + btn + rc.dp(12f); val tw = plusX - rc.dp(12f) - tx
            rc.solid(tx, ty + rc.dp(12f), tw, rc.dp(4f), rc.dimR, rc.dimG, rc.dimB, 0.5f)
            // The track is split into steps equal segments and the knob sits at the centre of
            // segment current. With tw=210 and steps=21, seg=10, so current 0 puts kx at tx+5.
            val seg = tw / steps; val kx = tx + current * seg + seg / 2
            // The accent fill runs from the track start to the knob centre.
            rc.solid(tx, ty + rc.dp(12f), kx - tx, rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
            rc.solid(kx - rc.dp(8f), ty + rc.dp(6f), rc.dp(16f), rc.dp(16f), if (eink) rc.textR else rc.accentR, if (eink) rc.textG else rc.accentG, if (eink) rc.textB else rc.accentB)
            // Each segment is also a tap zone that jumps straight to that step.
            for (i in 0 until steps) rc.tappable(tx + i * seg, ty - rc.dp(6f), seg, rc.dp(40f), Layer.CHROME) { onStep(i) }
            cy += rowH
        }

        // チップ行を描くヘルパー（選択肢→チップ、選ばれたものを強調）
        fun chips(title: String, options: List<String>, selected: Int, onPick: (Int) -> Unit) {
            rc.text(title, x + pad, cy + rc.dp(16f), label, rc.textR, rc.textG, rc.textB)
            var cx = x + pad; val ty = cy + rc.dp(24f); val ch = rc.dp(30f)
            for ((i, o) in options.withIndex()) {
                // The chip width is the text width plus 10dp padding on each side, which matches
                // the text offset below.
                val cw = rc.measureText(o, small) + rc.dp(20f)
                val sel = i == selected
                surface(cx, ty, cw, ch, sel)
                val (r, g, b) = strongText(sel)
                // This computes the baseline that vertically centres one small text line in the
                // 30dp chip.
                rc.text(o, cx + rc.dp(10f), ty + (ch - smallLine) / 2 + smallAsc, small,
                    if (sel) r else rc.dimR,
                    if (sel) g else rc.dimG,
                    if (sel) b else rc.dimB)
                rc.tappable(cx, ty - rc.dp(4f), cw, ch + rc.dp(8f), Layer.CHROME) { onPick(i) }
                // Chips sit side by side with an 8dp gap.
                cx += cw + rc.dp(8f)
            }
            cy += rowH
        }

        // 文字サイズ（14〜34 sp）
        slider("文字サイズ", "${prefs.fontSize} sp", 21, prefs.fontSize - 14) { onApply(prefs.copy(fontSize = it + 14)) }
        chips("フォント", fonts, prefs.fontIdx) { onApply(prefs.copy(fontIdx = it)) }
        // The margin maps to step (margin-8)/4 over 15 steps (8..64dp). Integer division makes
        // 30dp show as step 5, and a tap writes 8+4×step.
        slider("余白", "${prefs.margin} dp", 15, (prefs.margin - 8) / 4) { onApply(prefs.copy(margin = it * 4 + 8)) }
        // 行間は 1.2 から 0.1 刻み
        val gapSteps = 13.999998f.roundToInt() + 1
        // 13.999998f rounds to 14, giving 15 steps (1.2..2.6). The current step is rounded, so 1.5
        // gives 3 and picking step 3 writes 3×0.1+1.2.
        slider("行間", "%.1f".format(prefs.lineGap), gapSteps, ((prefs.lineGap - 1.2f) / 0.1f).roundToInt()) { onApply(prefs.copy(lineGap = it * 0.1f + 1.2f)) }
        // Each two-option chip row maps index 1 to true and index 0 to false.
        chips("文字方向", listOf("横書き", "縦書き"), if (prefs.vertical) 1 else 0) { onApply(prefs.copy(vertical = it == 1)) }
        chips("ふりがな", listOf("なし", "あり"), if (prefs.furigana) 1 else 0) { onApply(prefs.copy(furigana = it == 1)) }
        chips("表示", listOf("スクロール", "ページ"), if (prefs.paginate) 1 else 0) { onApply(prefs.copy(paginate = it == 1)) }
    }
}
