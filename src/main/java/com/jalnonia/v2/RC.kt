package com.jalnonia.v2

import com.jalnonia.CoverCache
import com.jalnonia.GlyphAtlas
import com.jalnonia.Lang
import com.jalnonia.QuadBatch
import com.jalnonia.TextureArray
import com.jalnonia.ThumbnailAtlas
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * A 2D canvas: UV-based quads in the QuadBatch.
 *
 * Text is drawn from the SDF glyph atlas. Solid colors use a white pixel
 * whose UV and layer are set from outside.
 */

class RC(
    val batch: QuadBatch,
    val texArray: TextureArray,
    val coverAtlas: ThumbnailAtlas,
    val coverCache: CoverCache,
    val thumbAtlas: ThumbnailAtlas,
    val continueAtlas: ThumbnailAtlas,          // high-res thumbnails for Continue cards
    val w: Float, val h: Float, val density: Float,
    val eink: Boolean = false,
) {
    /**
     * Theme palette: every shared UI color comes from here.
     * E-Ink = white bg, black text/borders, fixed-gray metadata.
     * Standard = dark palette.
     */
    val textR get() = if (eink) 0f else 1f
    val textG get() = if (eink) 0f else 1f
    val textB get() = if (eink) 0f else 1f
    /** "Dim"/metadata text. E-Ink: fixed gray (.3); Standard: light gray (.7). */
    val dimR get() = if (eink) 0.3f else 0.7f
    val dimG get() = if (eink) 0.3f else 0.7f
    val dimB get() = if (eink) 0.3f else 0.7f
    /** Accent (e.g. the spinner): black on E-Ink, #BB86FC on Standard. */
    val accentR get() = if (eink) 0f else 0.733f
    val accentG get() = if (eink) 0f else 0.525f
    val accentB get() = if (eink) 0f else 0.988f
    /** #1A1A2E surfaces (white on E-Ink). */
    val panelR get() = if (eink) 1f else 0.102f
    val panelG get() = if (eink) 1f else 0.102f
    val panelB get() = if (eink) 1f else 0.180f
    /** #0A0A1A app background (white on E-Ink). */
    val bgR get() = if (eink) 1f else 0.039f
    val bgG get() = if (eink) 1f else 0.039f
    val bgB get() = if (eink) 1f else 0.102f
    /** Scrim: E-Ink = opaque light gray (0.9); Standard = black at 0.7 alpha. */
    val shadeR get() = if (eink) 0.9f else 0f
    val shadeG get() = if (eink) 0.9f else 0f
    val shadeB get() = if (eink) 0.9f else 0f
    val shadeA get() = if (eink) 1.0f else 0.7f
    /** Secondary accent color. */
    val furiR get() = if (eink) 0.3f else 0.7f
    val furiG get() = if (eink) 0.3f else 0.7f
    val furiB get() = if (eink) 0.3f else 0.85f
    /** Status colors: green = ok, red = bad on Standard; black on E-Ink. */
    val okR get() = if (eink) 0f else 0.45f
    val okG get() = if (eink) 0f else 0.85f
    val okB get() = if (eink) 0f else 0.50f
    val badR get() = if (eink) 0f else 0.95f
    val badG get() = if (eink) 0f else 0.45f
    val badB get() = if (eink) 0f else 0.45f
    /** Selection wash alpha: translucent on Standard, none on E-Ink. */
    val selectA get() = if (eink) 0f else 0.25f

    // White pixel — constant UV, drawn per solid via color modulation
    var whiteLayer = 0f
    var whiteU = 0f; var whiteV = 0f

    /** Interaction targets registered during the current frame. */
    val focusables: MutableList<Focusable> = mutableListOf()
    /**
     * RC itself only appends to focusables. Clearing between frames is up to callers.
     */
    var focusedId: String? = null

    private var tapSeq = 0

    /** Clear the entire screen to the theme background. */
    fun bg() { solid(0f, 0f, w, h, bgR, bgG, bgB) }

    // ---- Solid color (flat quad) ----

    fun solid(x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        // Both UV corners are the same texel, so the whole quad samples one white pixel and color
        // comes only from r,g,b,a. whiteU, whiteV and whiteLayer must be set before the first
        // solid call.
        batch.addQuad(x, y, w, h, whiteU, whiteV, whiteU, whiteV, r, g, b, a, whiteLayer)
    }
    // ---- Text (SDF atlas) — all text goes through the SDF renderer; if the
    //      atlas isn't set, the text is skipped.

    var sdfAtlas: GlyphAtlas? = null

    /** Draw a text string at (x, y=baseline) with size-in-px and color. */
    fun text(s: String, x: Float, y: Float, size: Int, r: Float, g: Float, b: Float, a: Float = 1f) {
        sdfText(s, x, y, size.toFloat(), r, g, b, a)
    }
    /** Text clipped to maxW. */
    fun textClipped(s: String, x: Float, y: Float, size: Int, maxW: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        sdfTextClipped(s, x, y, size.toFloat(), maxW, r, g, b, a)
    }
    fun textScaled(s: String, x: Float, y: Float, size: Int, scale: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        sdfText(s, x, y, size * scale, r, g, b, a)
    }
    fun measureText(s: String, size: Int): Float = sdfMeasure(s, size.toFloat())

    /** Text height for the SDF font (line-height). */
    fun textHeight(size: Int): Float = sdfLineHeight(size.toFloat())
    /** Ascent in px for the SDF font. */
    fun textAscent(size: Int): Float = sdfAscent(size.toFloat())
    /** Baseline y that vertically centers text inside a rect. */
    fun textMidY(top: Float, h: Float, size: Int): Float = top + h / 2 + textAscent(size) - textHeight(size) / 2f

    // ---- SDF atlas vector text -------------------

    /** Draw SDF text at (x, baseline) at targetPx height and color. Atlas
     *  glyph metrics are at 32px. */
    fun sdfText(s: String, x: Float, y: Float, targetPx: Float,
                r: Float, g: Float, b: Float, a: Float = 1f, spacing: Float = 0f) {
        val atlas = sdfAtlas ?: return
        // Atlas metrics are at 32px. Example: targetPx 16 halves every advance and offset.
        val scale = targetPx / 32f
        var cx = x
        var i = 0
        while (i < s.length) {
            // The loop steps by code point, so a surrogate pair is looked up as one glyph. A
            // missing glyph draws nothing and does not move the pen.
            val cp = Character.codePointAt(s, i)
            val gl = atlas.glyphs[cp]
            if (gl != null) {
                // Center the atlas tile on the glyph's advance width: a tile
                // wider than the advance is shifted left by half the difference.
                val pad = (gl.w - gl.advance) / 2f * scale
                batch.addQuad(cx - pad, y - gl.ascent * scale,
                    gl.w * scale, gl.h * scale,
                    gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, layer = -3f)
                // spacing is added after the last glyph too. Only the pen moves, so nothing
                // visible changes.
                cx += gl.advance * scale + spacing
            }
            i += Character.charCount(cp)
        }
    }

    /** Draw one glyph by codepoint at pen x / baseline y. Returns the advance
     *  width drawn in px (0 if the glyph is missing or the atlas isn't set).
     *  Centers the atlas tile on its advance width like sdfText. */
    fun sdfGlyph(cp: Int, x: Float, baseline: Float, targetPx: Float,
                 r: Float, g: Float, b: Float, a: Float = 1f): Float {
        val atlas = sdfAtlas ?: return 0f
        val gl = atlas.glyphs[cp] ?: return 0f
        val scale = targetPx / 32f
        val pad = (gl.w - gl.advance) / 2f * scale
        batch.addQuad(x - pad, baseline - gl.ascent * scale,
            gl.w * scale, gl.h * scale,
            gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, layer = -3f)
        return gl.advance * scale
    }

    /** Draw one glyph rotated 90°, centered horizontally in a column of width
     *  `cellW` starting at `x`; `top` is the pen position along the run.
     *  Returns the advance in px (0 if the glyph is missing or the atlas
     *  isn't set). */
    fun sdfGlyphRot90(cp: Int, x: Float, top: Float, cellW: Float, targetPx: Float,
                      r: Float, g: Float, b: Float, a: Float = 1f): Float {
        val atlas = sdfAtlas ?: return 0f
        val gl = atlas.glyphs[cp] ?: return 0f
        val scale = targetPx / 32f
        val pad = (gl.w - gl.advance) / 2f * scale   // atlas-rect padding, rotated
        // Rotated bbox: atlas-width→screen-height, atlas-height→screen-width.
        val gw = gl.h * scale   // screen width
        val gh = gl.w * scale   // screen height
        // After rotation the tile's width runs along the column. So the padding shifts `top`, and
        // the screen width gw centers the glyph in cellW.
        batch.addQuadRot90(x + (cellW - gw) / 2f, top - pad, gw, gh,
            gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, layer = -3f)
        return gl.advance * scale
    }

    /** An SDF glyph's advance width at `targetPx` (0 if missing). */
    fun glyphAdvance(cp: Int, targetPx: Float): Float {
        val a = sdfAtlas?.glyphs?.get(cp)?.advance ?: 0f
        return a * (targetPx / 32f)
    }

    /** Horizontally-stretched SDF text: vertical scale = targetPx/32 (same as
     *  sdfText), horizontal scale multiplied by `scaleX` (>1 widens glyphs). */
    fun sdfTextXScaled(s: String, x: Float, y: Float, targetPx: Float, scaleX: Float,
                       r: Float, g: Float, b: Float, a: Float = 1f) {
        val atlas = sdfAtlas ?: return
        val scaleY = targetPx / 32f
        val sx = scaleY * scaleX
        var cx = x
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val gl = atlas.glyphs[cp]
            if (gl != null) {
                // Padding is horizontal, so it scales with sx, not scaleY. Otherwise the tile
                // would drift off-center as scaleX grows.
                val pad = (gl.w - gl.advance) / 2f * sx
                batch.addQuad(cx - pad, y - gl.ascent * scaleY,
                    gl.w * sx, gl.h * scaleY,
                    gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, layer = -3f)
                cx += gl.advance * sx
            }
            i += Character.charCount(cp)
        }
    }

    /** SDF text on a single line; stops at the first glyph that would exceed maxW. */
    fun sdfTextClipped(s: String, x: Float, y: Float, targetPx: Float, maxW: Float,
                       r: Float, g: Float, b: Float, a: Float = 1f) {
        val atlas = sdfAtlas ?: return
        val scale = targetPx / 32f
        var cx = x
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val gl = atlas.glyphs[cp]
            if (gl != null) {
                // The fit test uses the advance, not the tile width, so a glyph's padding may
                // overhang maxW. The break also drops every later glyph, even narrower ones.
                if (cx + gl.advance * scale - x > maxW) break
                // Center the atlas tile on the advance width (see sdfText).
                val pad = (gl.w - gl.advance) / 2f * scale
                batch.addQuad(cx - pad, y - gl.ascent * scale,
                    gl.w * scale, gl.h * scale,
                    gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, layer = -3f)
                cx += gl.advance * scale
            }
            i += Character.charCount(cp)
        }
    }

    fun sdfMeasure(s: String, targetPx: Float, spacing: Float = 0f): Float {
        val atlas = sdfAtlas ?: return 0f
        val scale = targetPx / 32f
        var w = 0f
        var i = 0
        var count = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            atlas.glyphs[cp]?.let {
                w += it.advance * scale + spacing
                count++
            }
            i += Character.charCount(cp)
        }
        // Spacing is added after every counted glyph, so the trailing one is removed. Example: two
        // glyphs of advance 20 at 16px with spacing 2 give 10+2+10=22. A string with no atlas
        // glyphs measures 0.
        return if (count > 0) w - spacing else 0f
    }

    /**
     * Both return 0 with no atlas, so layout built on them collapses rather than failing.
     */
    fun sdfLineHeight(targetPx: Float): Float = (sdfAtlas?.lineHeight ?: 0f) * (targetPx / 32f)
    fun sdfAscent(targetPx: Float): Float = (sdfAtlas?.ascent ?: 0f) * (targetPx / 32f)

    // ---- Cover image ----

    fun cover(key: String, x: Float, y: Float, w: Float, h: Float): Boolean {
        // Prefer CoverCache; fall back to the shared cover atlas.
        val uv = coverCache.getUV(key)
        // CoverCache wins whenever it has the key. The shared atlas is consulted only on a miss.
        // CoverCache has its own texture (layer -4), apart from the atlas screens overwrite.
        if (uv != null) {
            batch.addQuad(x, y, w, h, uv.u0, uv.v0, uv.u1, uv.v1, layer = -4f)
            return true
        }
        // Fallback: shared cover atlas — only when ready.
        val oldUv = coverAtlas.getUV(key)
        if (oldUv == null) return false
        // An entry can exist before the atlas is ready. Drawing it then is refused, and false is
        // returned so callers can draw a placeholder.
        if (!coverAtlas.isReady()) return false
        batch.addQuad(x, y, w, h, oldUv.u0, oldUv.v0, oldUv.u1, oldUv.v1, layer = -2f)
        return true
    }

    /**
     * Draws the continue-atlas image for `key` on layer 5. Returns false
     * while the atlas isn't ready or has no entry for the key.
     */
    fun frame(key: String, x: Float, y: Float, w: Float, h: Float): Boolean {
        if (!continueAtlas.isReady()) return false
        val uv = continueAtlas.getUV(key) ?: return false
        batch.addQuad(x, y, w, h, uv.u0, uv.v0, uv.u1, uv.v1, layer = 5f)
        return true
    }

    // ---- Interactive ----

    /** Register an invisible tap target that runs `action` when activated. */
    fun tappable(x: Float, y: Float, w: Float, h: Float, layer: Int = Layer.CONTENT,
                 action: () -> Unit) {
        // The NUL prefix keeps generated ids apart from caller ids passed to focusable. tapSeq is
        // only ever incremented, so each target gets a fresh id.
        focusables.add(Focusable("\u0000tap" + tapSeq++, x, y, w, h, layer,
            false, false, { false }, action, false))
    }

    /** Register a drag target; `onDrag` receives the drag value. */
    fun draggable(x: Float, y: Float, w: Float, h: Float, layer: Int = Layer.CONTENT,
                  onDrag: (Float) -> Unit) {
        focusables.add(Focusable("\u0000drag" + tapSeq++, x, y, w, h, layer,
            false, false, { false }, {}, false, onDrag))
    }

    /**
     * Register a focusable for DPAD navigation.
     * @param id Identity used to match the current focus.
     * @param ring Draw the selection ring.
     * @param captures Return true to consume navigation in that direction.
     * @return true if this focusable is the currently focused one.
     */
    fun focusable(id: String, x: Float, y: Float, w: Float, h: Float,
             layer: Int = Layer.CONTENT, initial: Boolean = false, ring: Boolean = true,
             captures: (Dir) -> Boolean = { false },
             action: () -> Unit): Boolean {
        focusables.add(Focusable(id, x, y, w, h, layer, initial, ring, captures, action))
        // This compares against focusedId as it stands now, so the result reflects focus chosen
        // outside this call, not this registration.
        return id == focusedId
    }

    // ---- Border / Frame ----

    fun border(x: Float, y: Float, w: Float, h: Float, t: Float,
               r: Float, g: Float, b: Float, a: Float = 1f) {
        // Integer-snapped edges so the four sides share the same pixel grid
        // and the corners join without gaps or overlaps.
        val x0 = floor(x + 0.5f);     val y0 = floor(y + 0.5f)
        // Edges are rounded, not the width, so adjacent frames meet exactly. Example: x=10.4,
        // w=20.3 gives x0=10 and x1=floor(31.2)=31, a 21px span.
        val x1 = floor(x + w + 0.5f); val y1 = floor(y + h + 0.5f)
        // Thickness is rounded and kept at least 1px, so a hairline like 0.4 still draws. Example:
        // t=2.6 gives tp=3.
        val tp = floor(t + 0.5f).coerceAtLeast(1f)
        if (x1 - x0 < tp * 2 || y1 - y0 < tp * 2) {   // border thicker than the frame → fill
            solid(x0, y0, x1 - x0, y1 - y0, r, g, b, a); return
        }
        // Top & bottom full width, left & right inset between them.
        solid(x0, y0, x1 - x0, tp, r, g, b, a)        // top
        solid(x0, y1 - tp, x1 - x0, tp, r, g, b, a)   // bottom
        // The sides are inset by tp so no pixel is covered twice at the corners. With alpha below
        // 1, an overlapping corner would blend twice and show darker.
        solid(x0, y0 + tp, tp, y1 - y0 - tp * 2, r, g, b, a)
        solid(x1 - tp, y0 + tp, tp, y1 - y0 - tp * 2, r, g, b, a)
    }

    // ---- Scale ---------------------------------------------------------------
    // Both scale authoring values by `density`.
    fun sp(v: Int): Int = (v * density).toInt()
    fun dp(v: Float): Float = v * density

    // ---- Top bar ------------------------------------------
    //
    // A back button at the left, a settings button (burger or text label) at
    // the right, and the title clipped to the span between them.
    data class TopBarResult(
        val backRect: FloatArray,      // {x, y, w, h}
        val settingsRect: FloatArray,
        val barBottom: Float,          // y + barH — where content begins
    )

    fun topBar(y: Float, title: String,
               backAction: () -> Unit, settingsAction: () -> Unit,
               backFocused: Boolean = false, settFocused: Boolean = false,
               panelAlpha: Float = 1f,
               settingsBurger: Boolean = true): TopBarResult {
        val frame = dp(24f)
        val barH = dp(54f)
        val btnSz = sp(20).toFloat()
        val txtSz = btnSz
        val txtY = y + dp(36f)
        // Button surfaces are the panel color premultiplied by panelAlpha.
        val surfR = panelR * panelAlpha
        val surfG = panelG * panelAlpha
        val surfB = panelB * panelAlpha
        // Back button — the arrow is centered in its box.
        val backLabel = "\u2190"   // ← back
        val backW = sdfMeasure(backLabel, btnSz) + dp(24f)
        solid(frame, y, backW, barH, surfR, surfG, surfB, panelAlpha)
        /**
         * The arrow is offset by half the 24dp padding, which centers it in backW.
         */
        sdfText(backLabel, frame + (backW - sdfMeasure(backLabel, btnSz)) / 2f, txtY, btnSz, textR, textG, textB)
        tappable(frame, y, backW, barH, action = backAction)
        // Border when focused (e-ink: always).
        if (eink || backFocused) {
            // On e-ink the 1dp border is always drawn, since there is no color wash to show the
            // button edge.
            border(frame, y, backW, barH, dp(if (eink) 1f else 3f), textR, textG, textB)
        }

        val menuLabel = Lang.s("settings")
        /**
         * The burger button is square, barH wide. The text label is its measured width plus 24dp.
         */
        val menuBtnW = if (settingsBurger) barH else sdfMeasure(menuLabel, btnSz) + dp(24f)
        val menuX = w - frame - menuBtnW
        solid(menuX, y, menuBtnW, barH, surfR, surfG, surfB, panelAlpha)

        if (settingsBurger) {
            burger(menuX, y, menuBtnW, barH, open = false, focused = settFocused)
        } else {
            sdfText(menuLabel, menuX + (menuBtnW - sdfMeasure(menuLabel, btnSz)) / 2f, txtY, btnSz, textR, textG, textB)
            if (eink || settFocused) border(menuX, y, menuBtnW, barH, dp(if (eink) 1f else 3f), textR, textG, textB)
        }
        // Tap target spanning the whole settings button.
        tappable(menuX, y, menuBtnW, barH, action = settingsAction)

        // The title is clipped to the span between the two buttons.
        val chanL = frame + backW + dp(12f)   // just right of the back box's right edge
        val chanR = menuX - dp(12f)           // just left of the menu box's left edge
        /**
         * If the buttons leave no room, chanW is zero or negative. sdfTextClipped then breaks on
         * the first glyph and no title is drawn.
         */
        val chanW = chanR - chanL
        sdfTextClipped(title, chanL, txtY, txtSz, chanW, textR, textG, textB)

        return TopBarResult(floatArrayOf(frame, y, backW, barH), floatArrayOf(menuX, y, menuBtnW, barH), y + barH)
    }

    /** The three-bars menu glyph centered in its button: bars span the
     *  button width minus 24dp (at least 12dp), 2dp thick, 6dp apart.
     *  When open, the button is filled; on e-ink the bars then use the panel
     *  color.
     */
    fun burger(x: Float, y: Float, w: Float, h: Float, open: Boolean = false, focused: Boolean = false) {
        if (open) {                                   // open fill — solid on eink, translucent otherwise
            solid(x, y, w, h, textR, textG, textB, if (eink) 1f else 0.15f)
        }
        if (!focused && !eink) {
            border(x, y, w, h, 1f, dimR, dimG, dimB)          // standard: thin dim hairline
        } else {
            border(x, y, w, h, dp(if (eink) 1f else 3f), textR, textG, textB)  // eink or focused: full text color
        }
        // Example: a 54dp button gives 30dp bars. A button narrower than 36dp still gets 12dp
        // bars, wider than the inner space.
        val barW = (w - dp(24f)).coerceAtLeast(dp(12f))
        val barH = dp(2f); val gap = dp(6f)
        // gap is the pitch between bar tops, so the clear space is gap minus barH (4dp). The stack
        // is 2*gap+barH = 14dp tall, centered in h.
        val top = y + (h - (2 * gap + barH)) / 2f
        val on = open && eink                          // open on eink → panel-colored bars
        for (i in 0..2) solid(x + (w - barW) / 2f, top + i * gap, barW, barH,
            if (on) panelR else textR, if (on) panelG else textG, if (on) panelB else textB)
    }

    fun spinner(cx: Float, cy: Float, elapsed: Float) {
        val r = dp(48f)
        for (i in 0 until 12) {
            // Dots are evenly spaced at 30° and the ring turns 6 radians per unit of elapsed.
            val angle = (i.toFloat() / 12f) * 2f * PI.toFloat() + elapsed * 6f
            val dx = cos(angle) * r
            val dy = sin(angle) * r
            // Alpha runs from 0 to 11/12, so dot 0 is invisible and the ring fades toward one end.
            val brightness = i.toFloat() / 12f
            // Dot radius grows with brightness, from 3dp to about 4.8dp.
            val dotR = dp(3f + brightness * 2f)
            solid(cx + dx - dotR, cy + dy - dotR, dotR * 2, dotR * 2,
                  accentR, accentG, accentB, brightness)
        }
    }
}
