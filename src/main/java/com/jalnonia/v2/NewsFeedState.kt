/*
 * Shows one source's articles as a scrolling list of focusable cards, with a loading message or an
 * error and Retry button until data arrives. A background thread fetches the news index. Worker
 * threads fetch and decode cover images into a concurrent queue. Each draw first uploads queued
 * bitmaps into the cover atlas with a shelf packer and records a UV slot per article id. Then it
 * lays out the rows, recording each row's y so that update can scroll a newly focused row into
 * view. Until the first draw has run, screenH is 0 and no scrolling happens.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.News
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * One news feed: a card list of a single source's articles, with small cover
 * thumbnails packed into the app's cover atlas texture.
 */
class NewsFeedState(val sourceId: String, private val feedName: String = "") : GameState {

    /**
     * Written by the loader thread and read by draw, so these are volatile. index is set only when
     * the fetched index has at least one article for sourceId.
     */
    @Volatile var index: News.Index? = null
    @Volatile var loading = true
    @Volatile var error = ""

    /**
     * UV rectangle as fractions of the atlas edge, plus the pixel size after any downscaling.
     */
    private class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)
    private val slots = HashMap<String, Slot>()
    /**
     * Ids are never removed after a failed fetch or decode, so such a cover is not requested again
     * until cleanup.
     */
    private val imgRequested = HashSet<String>()
    /**
     * Filled by worker threads and drained by uploadPending on the draw thread.
     */
    val imgPending = ConcurrentLinkedQueue<Pair<String, Bitmap>>()
    /**
     * Shelf packer cursor: shelfX and shelfY mark where the next image goes, and shelfH is the
     * tallest image on the current shelf.
     */
    private var shelfX = 0; private var shelfY = 0; private var shelfH = 0

    override fun init(app: App) {
        app.scrollY = 0f
        load(app)
    }

    private fun load(app: App) {
        loading = true; error = ""
        val api = app.api
        // With no api the error shows at once, and its Retry button calls load again.
        if (api == null) { loading = false; error = "Sign in to read the news"; return }
        thread(name = "news-list") {
            try {
                val idx = api.fetchNewsIndex()
                if (idx == null) error = "News unavailable — check the connection"
                else if (idx.articles.none { it.sourceId == sourceId }) error = "This feed has no articles yet"
                else index = idx
            } catch (e: Exception) {
                Diag.report("news:list", e, toast = "Couldn't load the news")
                error = "Couldn't load the news"
            } finally { loading = false }
        }
    }

    /**
     * draw calls this every frame for each visible card with an image, so the two sets keep it to
     * one fetch per id.
     */
    private fun requestImage(app: App, b: News.Brief) {
        if (b.id in slots || b.id in imgRequested) return
        imgRequested.add(b.id)
        val api = app.api ?: return
        thread(name = "news-img") {
            // A null response or failed decode is dropped silently, and the card keeps its
            // placeholder tint.
            api.fetchNewsImage(b.sourceId, b.newsId)?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { imgPending.add(b.id to it) }
            }
        }
    }

    private fun uploadPending(app: App) {
        val ta = app.coverAtlas
        // If the atlas texture does not exist yet, the queue is left for a later frame.
        if (ta.ownTextureId == 0) return
        val tex = app.texArray.size
        while (true) {
            val (key, bmp0) = imgPending.poll() ?: break
            // Covers are capped at a sixth of the atlas edge. With an edge of 1024, cap is 170,
            // and an 800x600 bitmap scales by 0.2125 to 170x127.
            val cap = tex / 6
            val rawScale = minOf(1f, cap.toFloat() / maxOf(bmp0.width, bmp0.height))
            val bmp = if (rawScale < 1f) {
                Bitmap.createScaledBitmap(bmp0, (bmp0.width * rawScale).toInt().coerceAtLeast(1),
                    (bmp0.height * rawScale).toInt().coerceAtLeast(1), true)
                    .also { bmp0.recycle() }
            } else bmp0
            // The upload below uses RGBA/UNSIGNED_BYTE with w*h*4 bytes, which matches ARGB_8888's
            // four bytes per pixel.
            val argb = if (bmp.config != Bitmap.Config.ARGB_8888) {
                bmp.copy(Bitmap.Config.ARGB_8888, false).also { bmp.recycle() }
            } else bmp
            val w = argb.width; val h = argb.height
            // When the image won't fit on the current shelf, a new shelf starts below the tallest
            // image so far. For example, shelfX 900 plus w 170 exceeds 1024, so the image goes to
            // x 0 and y shelfY+shelfH.
            if (shelfX + w > tex) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // The id stays in imgRequested without a slot, so it is not fetched again.
            if (shelfY + h > tex) { argb.recycle(); continue }   // atlas full → fallback tint
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            argb.copyPixelsToBuffer(buf); buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ta.ownTextureId)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, shelfX, shelfY, w, h,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            // Normalised so draw can crop in UV space. A 170x127 image at (0,0) in a 1024 atlas
            // gets u1 about 0.166 and v1 about 0.124.
            slots[key] = Slot(shelfX.toFloat() / tex, shelfY.toFloat() / tex,
                (shelfX + w).toFloat() / tex, (shelfY + h).toFloat() / tex, w, h)
            shelfX += w; shelfH = maxOf(shelfH, h)
            argb.recycle()
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // BACK leaves the screen and skips the focus check for this frame.
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        val fid = app.focusManager.focusedId
        // The view scrolls only when focus moves, so manual scrolling is not pulled back to the
        // focused row.
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    // Row metrics mirror the draw, for scroll-into-view.
    private var rowH = 0f
    private var pad = 0f
    private var screenH = 0f
    private val rowYById = HashMap<String, Float>()
    private var lastFocusId: String? = null

    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val y = rowYById[fid] ?: return
        // rowYById holds screen y after the scroll offset was applied, so adding scrollY gives the
        // content position.
        val absY = app.scrollY + y
        // A row below the view scrolls until its bottom sits one pad above the screen bottom. A
        // row above the view scrolls to one pad above its top, never below 0.
        if (absY + rowH > app.scrollY + screenH) app.smoothScrollTo(absY + rowH - screenH + pad)
        if (absY < app.scrollY + pad) app.smoothScrollTo((absY - pad).coerceAtLeast(0f))
    }

    override fun draw(app: App, rc: RC) {
        // Uploading happens here because GL calls need the draw thread's context.
        uploadPending(app)
        pad = rc.dp(24f)
        rowH = rc.dp(104f)
        screenH = rc.h
        // Rebuilt every frame, for every article including rows off screen.
        rowYById.clear()
        rc.bg()
        val topY = -app.scrollY + pad
        val title = if (feedName.isEmpty()) "ニュース" else feedName
        val ui = rc.topBar(topY, title, { app.goBack() },
            { app.navigate(App.Nav.Settings) })
        var y = ui.barBottom + rc.dp(16f)

        val idx = index
        val articles = idx?.articles?.filter { it.sourceId == sourceId } ?: emptyList()

        // Attribution for this feed.
        if (idx != null) {
            val src = idx.sources.find { it.id == sourceId }
            val sub = listOfNotNull(src?.name, "${articles.size} articles",
                src?.attribution).joinToString("  ·  ")
            val sz = rc.sp(13)
            rc.text(sub, pad, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
            y += rc.textHeight(sz) + rc.dp(12f)
        }

        // Error / loading.
        if (error.isNotEmpty() && idx == null) {
            val sz = rc.sp(15)
            rc.text(error, pad, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
            val by = y + rc.dp(40f)
            val label = "Retry"
            val bw = rc.measureText(label, sz) + rc.dp(32f); val bh = rc.dp(44f)
            val f = rc.focusable("retry", pad, by, bw, bh,
                initial = true) { load(app) }
            rc.solid(pad, by, bw, bh, rc.panelR, rc.panelG, rc.panelB)
            if (f || rc.eink) rc.border(pad, by, bw, bh, rc.dp(2f),
                rc.accentR, rc.accentG, rc.accentB)
            rc.text(label, pad + rc.dp(16f), rc.textMidY(by, bh, sz), sz, rc.textR, rc.textG, rc.textB)
            // Content height is stored in unscrolled coordinates, so scrollY is added back.
            app.contentHeight = by + bh + app.scrollY + pad
            return
        }
        if (idx == null) {
            val sz = rc.sp(15)
            rc.text(Lang.s("loading"), pad, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
            app.contentHeight = y + rc.dp(40f) + app.scrollY
            return
        }

        val rowW = rc.w - pad * 2
        val cardH = rowH - rc.dp(10f)
        val thumbW = rc.dp(128f)
        val titleSz = rc.sp(16); val metaSz = rc.sp(12)
        // Rows advance by rowH, but cards are 10dp shorter, which leaves a gap between cards.
        articles.forEachIndexed { i, b ->
            val id = "news_${b.id}"
            rowYById[id] = y
            val f = rc.focusable(id, pad, y, rowW, cardH,
                initial = i == 0) { app.navigate(App.Nav.NewsArticle(b.sourceId, b.newsId, b.title)) }
            // Focusables are registered for every row, but only rows overlapping the screen are
            // painted.
            if (y + cardH >= 0 && y <= rc.h) {
                rc.solid(pad, y, rowW, cardH, rc.panelR, rc.panelG, rc.panelB)
                if (f || rc.eink) rc.border(pad, y, rowW, cardH, rc.dp(if (rc.eink) 1f else 2f),
                    if (f) rc.accentR else rc.textR, if (f) rc.accentG else rc.textG, if (f) rc.accentB else rc.textB)
                var tx = pad + rc.dp(14f)
                if (b.image != null) {
                    requestImage(app, b)
                    slots[b.id]?.let { s ->
                        // Crop the cover so it fills the thumbnail, centred.
                        val cover = maxOf(thumbW / s.w, cardH / s.h)
                        val u0 = s.u0; val v0 = s.v0
                        val du = (s.u1 - s.u0) * (thumbW / (s.w * cover))
                        val dv = (s.v1 - s.v0) * (cardH / (s.h * cover))
                        val cu = u0 + (s.u1 - s.u0 - du) / 2f
                        val cv = v0 + (s.v1 - s.v0 - dv) / 2f
                        rc.batch.addQuad(pad, y, thumbW, cardH, cu, cv, cu + du, cv + dv,
                            1f, 1f, 1f, 1f, -2f)
                    } ?: rc.solid(pad, y, thumbW, cardH, rc.bgR, rc.bgG, rc.bgB, 0.6f)
                    tx = pad + thumbW + rc.dp(14f)
                }
                // Title text fills from tx to the card's right edge minus 12dp.
                val textW = pad + rowW - tx - rc.dp(12f)
                val lines = wrap(rc, b.title, titleSz, textW, 2)
                var ty = y + rc.dp(12f)
                lines.forEach { ln ->
                    rc.text(ln, tx, ty + rc.textAscent(titleSz), titleSz, rc.textR, rc.textG, rc.textB)
                    ty += rc.textHeight(titleSz) * 1.15f
                }
                val meta = buildString {
                    append(News.publishedLabel(b.published))
                    if (b.hasAudio) append("  ·  ♪")
                }
                rc.text(meta, tx, y + cardH - rc.dp(12f), metaSz, rc.dimR, rc.dimG, rc.dimB)
            }
            y += rowH
        }
        app.contentHeight = y + app.scrollY + pad
    }

    /**
     * Breaks per character, not per word. A single character wider than maxW still gets its own
     * line, because an empty line is never flushed.
     */
    private fun wrap(rc: RC, s: String, size: Int, maxW: Float, maxLines: Int): List<String> {
        val out = ArrayList<String>()
        var cur = StringBuilder()
        for (c in s) {
            if (rc.measureText(cur.toString() + c, size) > maxW && cur.isNotEmpty()) {
                out.add(cur.toString())
                // When a break would start one line past maxLines, the last kept line loses its
                // final character to "…". Text that fits in maxLines lines gets no ellipsis.
                if (out.size == maxLines) return out.dropLast(1) + (out.last().dropLast(1) + "…")
                cur = StringBuilder()
            }
            cur.append(c)
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    override fun cleanup(app: App) {
        app.scrollY = 0f
        // Clearing these means covers are fetched and uploaded again the next time this feed
        // opens.
        slots.clear(); imgRequested.clear(); imgPending.clear()
    }
}
