/*
 * Shows one film's detail page: a cropped backdrop, a poster, the title lines, facts, a short
 * synopsis and a Play or Resume button. init must run before the first draw. It uploads the cover
 * and poster into one shared texture, which sets the flags and UV ranges that draw reads, and it
 * starts loading the resume point. Remote progress is written by a worker thread into volatile
 * fields that draw polls each frame. draw lays out in screen space offset by the scroll, then
 * reports the total content height back to app for scrolling.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.opengl.GLES30
import com.jalnonia.CoverCache
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.ReadingLayer
import com.jalnonia.local.Library
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Film detail screen: a poster on the left, synopsis beside it, and
 * one Play button. The backdrop is the film's cover, cropped to fill
 * the screen.
 */
class MovieDisplayState(
    var page: MoviePage,
) : GameState {
    /**
     * Runs the uploads before the first draw so hasPoster is settled when computeLayout sizes the
     * poster column; the GLES calls in uploadCover need a current GL context on this thread.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        uploadCover(app)
        loadProgress(app)
    }

    private var hasCoverBg = false
    /**
     * Fraction of the texture's width and height the cover occupies; draw divides them to get the
     * cover's aspect ratio.
     */
    private var coverU1 = 1f
    private var coverV1 = 1f
    private var hasPoster = false
    /**
     * Holds u0, v0, u1, v1 of the poster region; it is read only when hasPoster is true.
     */
    private var posterUV = floatArrayOf(0f, 0f, 0f, 0f)

    /** Resume point, when the viewer has started this film. Local
     *  progress comes from the film itself; remote progress is fetched
     *  on a worker thread — a failed fetch just means no Resume label,
     *  the Play button still works. */
    @Volatile var resumeMs = 0L
    @Volatile var resumeProgress = 0f
    /**
     * Set to true once local progress is read or the remote fetch ends, even when the fetch fails,
     * since it is set in finally.
     */
    @Volatile var progressLoaded = false

    /**
     * Each cover dimension is clamped to texSize on its own, and the result is written at texel
     * (0,0). For example, a 1920x1080 cover in a 2048 texture is not scaled and gives coverU1
     * 0.9375 and coverV1 about 0.527.
     */
    private fun uploadCover(app: App) {
        val bgBmp = page.coverBmp ?: return
        val ta = app.coverAtlas
        // With no texture, hasCoverBg stays false, so draw falls back to rc.bg(); the poster is
        // skipped too.
        if (ta.ownTextureId == 0) return

        val bmp = if (bgBmp.config != Bitmap.Config.ARGB_8888) {
            val converted = bgBmp.copy(Bitmap.Config.ARGB_8888, false)
            bgBmp.recycle()
            converted
        } else {
            bgBmp
        }
        val texSize = app.texArray.size
        val w = bmp.width.coerceAtMost(texSize)
        val h = bmp.height.coerceAtMost(texSize)
        val src = if (bmp.width > w || bmp.height > h) {
            val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
            bmp.recycle()
            scaled
        } else bmp

        // Four bytes per pixel match ARGB_8888 and GL_RGBA/UNSIGNED_BYTE. copyPixelsToBuffer
        // advances the position, so it must be rewound before the upload.
        val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        src.copyPixelsToBuffer(buf)
        buf.position(0)

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ta.ownTextureId)
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, w, h,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
        src.recycle()

        val uv = CoverCache.SlotUV(0f, 0f, w.toFloat() / texSize, h.toFloat() / texSize)
        coverU1 = uv.u1; coverV1 = uv.v1
        hasCoverBg = true

        // Poster goes into the same texture, right of the cover.
        val poster = page.posterBmp ?: return
        // The poster may use only the columns right of the cover. With texSize 2048 and a cover
        // 1920 wide, it gets at most 128 pixels; if 16 or fewer remain, there is no poster.
        val pw = poster.width.coerceAtMost(texSize - w)
        val ph = poster.height.coerceAtMost(texSize)
        if (pw <= 16 || ph <= 16) return
        val p0 = if (poster.config != Bitmap.Config.ARGB_8888)
            poster.copy(Bitmap.Config.ARGB_8888, false) else poster
        val ps = if (p0.width != pw || p0.height != ph)
            Bitmap.createScaledBitmap(p0, pw, ph, true) else p0
        val pbuf = ByteBuffer.allocateDirect(pw * ph * 4).order(ByteOrder.nativeOrder())
        ps.copyPixelsToBuffer(pbuf)
        pbuf.position(0)
        // The texture is still bound from the cover upload above.
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, w, 0, pw, ph,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pbuf)
        // Only the intermediate copies are recycled; the page's own poster bitmap is left alone.
        if (ps != p0) ps.recycle()
        if (p0 != poster) p0.recycle()
        // Continuing the example, pw 128 and ph 192 give u 0.9375 to 1.0 and v 0 to 0.09375.
        posterUV = floatArrayOf(w.toFloat() / texSize, 0f,
            (w + pw).toFloat() / texSize, ph.toFloat() / texSize)
        hasPoster = true
    }

    /**
     * A resume point needs more than 5000 ms watched and under 97% done. At 600000 ms, 30000 ms
     * (0.05) resumes, while 590000 ms (about 0.983) counts as finished.
     */
    private fun loadProgress(app: App) {
        if (Library.isLocal(page.item.id)) {
            val film = page.film
            if (film != null && film.watchDurationMs > 0) {
                val frac = (film.watchProgressMs.toFloat() / film.watchDurationMs)
                    .coerceIn(0f, 1f)
                if (film.watchProgressMs > 5000 && frac < 0.97f) {
                    resumeMs = film.watchProgressMs
                    resumeProgress = frac
                }
            }
            progressLoaded = true
            return
        }
        val api = app.api ?: return
        thread {
            try {
                val state = api.fetchProgress(page.item.id)
                // For a film, only the first entry of the progress state is used.
                val wp = state.episodes.firstOrNull()
                if (wp != null && wp.durationMs > 0) {
                    val frac = (wp.positionMs.toFloat() / wp.durationMs)
                        .coerceIn(0f, 1f)
                    if (wp.positionMs > 5000 && frac < 0.97f) {
                        resumeMs = wp.positionMs
                        resumeProgress = frac
                    }
                }
            } catch (e: Exception) {
                Diag.report("movie:progress", e)
            } finally {
                progressLoaded = true
            }
        }
    }

    private fun play(app: App) {
        val film = page.film
        if (film == null) {
            Diag.toast("No video file for this movie")
            return
        }
        app.navigate(App.Nav.Player(page.item, film))
    }


    /**
     * Only BACK is handled here; Play is triggered through the focusable callback that draw
     * registers.
     */
    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) {
            if (a == Action.BACK) { app.goBack(); return }
        }
    }

    private var screenW = 0f
    private var layoutDone = false
    private var screenH = 0f
    private var pad = 0f
    private var barH = 0f
    private var posterW = 0f
    private var posterH = 0f
    private var heroX = 0f
    private var synopsisY = 0f
    private var btnH = 0f
    /**
     * btnY and btnH are rewritten on every draw, not in computeLayout.
     */
    private var btnY = 0f   // content coord

    /**
     * Runs again whenever the screen size changes. posterW is 0 without a poster, so heroX then
     * collapses to pad and the text starts at the left margin.
     */
    private fun computeLayout(rc: RC) {
        screenW = rc.w; screenH = rc.h
        pad = rc.dp(24f)
        barH = pad + rc.dp(54f) + rc.dp(8f)
        posterW = if (hasPoster) rc.dp(104f) else 0f
        posterH = posterW * 1.5f                     // posters are 2:3
        heroX = pad + if (posterW > 0) posterW + rc.dp(18f) else 0f
        synopsisY = barH + rc.dp(4f)
        layoutDone = true
    }

    /**
     * For example, 3725000 ms gives s 3725, m 62 and h 1, which prints "1:02:05", while 65000 ms
     * prints "1:05".
     */
    private fun fmtTime(ms: Long): String {
        val s = (ms / 1000).toInt()
        val m = s / 60; val h = m / 60
        return if (h > 0) "%d:%02d:%02d".format(h, m % 60, s % 60)
        else "%d:%02d".format(m, s % 60)
    }

    override fun draw(app: App, rc: RC) {
        // When the density changes, the page is rebuilt so bodySize and btnSize match the new
        // density.
        if (kotlin.math.abs(page.density - rc.density) > 0.001f) {
            page = page.rescaled(rc.density)
        }
        if (!layoutDone || screenW != rc.w || screenH != rc.h) computeLayout(rc)
        // ht is the negative scroll offset; adding it to content y values moves them up as the
        // user scrolls.
        val ht = -app.scrollY

        // Crops the cover's texture range to the screen's aspect ratio. A 1920x1080 cover (aspect
        // 1.778) on a 1080x2400 screen (0.45) gives fit 0.253 and a crop of about 0.350, so u runs
        // from 0.350 to 0.5875 and the full v range is kept. The backdrop is tinted with the panel
        // colour and skipped on e-ink.
        if (hasCoverBg && !rc.eink) {
            val coverAspect = coverU1 / coverV1
            val screenAspect = rc.w / rc.h
            val cu0: Float; val cu1s: Float; val cv0: Float; val cv1s: Float
            if (coverAspect < screenAspect) {
                val fit = coverAspect / screenAspect
                val crop = coverV1 * (1f - fit) / 2f
                cu0 = 0f; cu1s = coverU1; cv0 = crop; cv1s = coverV1 - crop
            } else {
                val fit = screenAspect / coverAspect
                val crop = coverU1 * (1f - fit) / 2f
                cu0 = crop; cu1s = coverU1 - crop; cv0 = 0f; cv1s = coverV1
            }
            rc.batch.addQuad(0f, 0f, rc.w, rc.h, cu0, cv0, cu1s, cv1s,
                rc.panelR, rc.panelG, rc.panelB, 1.0f, -2f)

        } else {
            rc.bg()
        }


        rc.topBar(pad + ht, page.title,
            { app.goBack() }, { app.navigate(App.Nav.Settings) })

        // ── Hero block: poster ⎪ Japanese title · facts · synopsis ⎪ Play ──
        if (hasPoster) {
            rc.batch.addQuad(pad, ht + barH, posterW, posterH,
                posterUV[0], posterUV[1], posterUV[2], posterUV[3], layer = -2f)
            if (rc.eink) rc.border(pad, barH + ht, posterW, posterH, rc.dp(1f),
                rc.textR, rc.textG, rc.textB)
        }
        var y = ht + synopsisY
        // Rows are spaced 1.3 line heights apart, and each baseline sits one line height below y.
        val lineH = rc.sdfLineHeight(page.bodySize) * 1.3f
        val maxW = rc.w - heroX - pad

        val ja = page.item.titleJa
        // The Japanese title is shown only when it adds something beyond page.title.
        if (ja.isNotEmpty() && ja != page.title) {
            rc.sdfText(ja, heroX, y + rc.sdfLineHeight(page.bodySize),
                page.bodySize, rc.textR, rc.textG, rc.textB)
            y += lineH
        }
        // Facts line: runtime · subtitle languages · dictionary terms.
        val facts = factsLine()
        if (facts.isNotEmpty()) {
            rc.sdfText(facts, heroX, y + rc.sdfLineHeight(page.bodySize),
                page.bodySize, rc.dimR, rc.dimG, rc.dimB)
            y += lineH + rc.dp(4f)
        }
        val lines = wrap(rc, page.synopsis, page.bodySize, maxW).take(5)
        for (ln in lines) {
            rc.sdfText(ln, heroX, y + rc.sdfLineHeight(page.bodySize),
                page.bodySize, rc.textR, rc.textG, rc.textB)
            y += lineH
        }

        // The Play button sits under the hero block.
        val btnYc = maxOf(y, ht + barH + posterH - rc.dp(52f)) + rc.dp(12f)
        btnH = rc.dp(44f)
        btnY = btnYc - ht
        val hasResume = progressLoaded && resumeMs > 0
        val label = when {
            !progressLoaded -> "…"
            // The localized resume string has a leading arrow stripped so that it is not doubled.
            hasResume -> "▶  ${Lang.s("resume").removePrefix("▶  ").trim()}  ·  ${fmtTime(resumeMs)}"
            else -> Lang.s("play")
        }
        val lw = rc.sdfMeasure(label, page.btnSize)
        val bw = lw + rc.dp(40f)
        // Registers the button for focus, marked as the initial focus, and runs play when it is
        // activated.
        val focused = rc.focusable("play", heroX, btnYc, bw, btnH,
            initial = true) { play(app) }
        if (rc.eink) {
            rc.solid(heroX, btnYc, bw, btnH, rc.panelR, rc.panelG, rc.panelB)
            rc.border(heroX, btnYc, bw, btnH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        } else {
            rc.solid(heroX, btnYc, bw, btnH, rc.accentR, rc.accentG, rc.accentB)
        }
        // Placing the baseline at the vertical middle plus 0.35 of a line height centres the
        // label.
        rc.sdfText(label, heroX + rc.dp(20f), btnYc + btnH / 2f + rc.sdfLineHeight(page.btnSize) * 0.35f,
            page.btnSize, rc.textR, rc.textG, rc.textB)
        // Resume progress sliver along the button's bottom edge.
        if (hasResume) {
            // This local barH shadows the layout field only inside this block.
            val barH = rc.dp(3f)
            rc.solid(heroX, btnYc + btnH - barH, bw, barH, rc.dimR, rc.dimG, rc.dimB, 0.5f)
            rc.solid(heroX, btnYc + btnH - barH, bw * resumeProgress, barH,
                rc.textR, rc.textG, rc.textB)
        }
        if (focused) {
            rc.border(heroX, btnYc, bw, btnH, rc.dp(3f), rc.textR, rc.textG, rc.textB)
        }

        // btnYc includes -scrollY, so adding scrollY back gives the button's bottom in content
        // coordinates, plus bottom padding.
        app.contentHeight = btnYc + btnH + app.scrollY + pad
    }

    /** Runtime, subtitle languages, and dictionary terms for this
     *  title, joined into one line. */
    private fun factsLine(): String {
        // Returns an empty string when nothing is known, and draw then skips the facts row. For
        // example, 5400 s gives 90 minutes. The languages set drops duplicates and keeps
        // first-seen order; ja, en and fr get names, and other codes stay raw.
        val parts = ArrayList<String>(3)
        val dur = page.film?.durationSec?.toInt() ?: 0
        if (dur > 0) parts += Lang.s("min", dur / 60)
        val langs = LinkedHashSet<String>()
        for (t in (page.film?.subtitles ?: emptyList())) {
            langs += when (t.language) {
                "ja" -> "日本語"; "en" -> "English"; "fr" -> "Français"
                else -> t.language
            }
        }
        if (langs.isNotEmpty()) parts += langs.joinToString(" + ")
        val terms = ReadingLayer.seriesDictTerms(page.item.id)
        if (terms > 0) parts += "辞書 $terms"
        return parts.joinToString("  ·  ")
    }

    /**
     * Measures the growing line one character at a time. On overflow it drops the last character,
     * then breaks at the last space if that space is within the final 20 characters, or breaks
     * hard otherwise. The dropped character then starts, or extends, the next line. A newline
     * always ends a line, even an empty one.
     */
    private fun wrap(rc: RC, text: String, size: Float, maxW: Float): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>(); var cur = StringBuilder()
        for (ch in text) {
            if (ch == '\n') { out += cur.toString(); cur = StringBuilder(); continue }
            cur.append(ch)
            if (rc.sdfMeasure(cur.toString(), size) > maxW) {
                cur.setLength(cur.length - 1)
                val line = cur.toString()
                // Break at the last space when it is near the end of the line.
                val sp = line.lastIndexOf(' ')
                // A space at index 0, or no space (index -1), forces a hard break.
                if (sp > line.length - 20 && sp > 0) {
                    out += line.substring(0, sp)
                    cur = StringBuilder(line.substring(sp + 1))
                } else {
                    out += line
                    cur = StringBuilder()
                }
                cur.append(ch)
            }
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /**
     * Resets the scroll so that the next screen starts at the top.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
