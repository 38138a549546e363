/*
 * Fetches a news index on a worker thread, groups its articles by source into cards sorted by
 * their newest publish string, and publishes the result through a volatile list that the render
 * thread reads every frame. Cover images are requested only for cards that are on screen. They are
 * decoded on their own threads and queued. At the start of each draw they are packed row by row
 * into the shared atlas texture, which gives a per-source UV slot. The cleanup method empties
 * these caches and resets the packing cursor to the atlas origin.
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
 * Top-level news — one card per source that has articles in the index; picking a card opens
 * that feed. Covers are the index images, packed into the shared cover atlas. Networking on a
 * side thread, GL uploads on the render thread via [uploadPending].
 */
class NewsState : GameState {
    /**
     * The worker thread replaces this list as a whole and never mutates it, so the render thread
     * always iterates a complete snapshot.
     */
    @Volatile private var feeds: List<Feed> = emptyList()
    @Volatile private var loading = true
    @Volatile private var error = ""

    private val slots = HashMap<String, Slot>()
    /**
     * A source id stays here even if its fetch or decode returns null, so each source is requested
     * at most once until cleanup.
     */
    private val imgRequested = HashSet<String>()
    private val imgPending = ConcurrentLinkedQueue<Pair<String, Bitmap>>()
    /**
     * Shelf packer cursor: the x position within the current row, the top of that row, and the
     * tallest image placed in it so far.
     */
    private var shelfX = 0
    private var shelfY = 0
    private var shelfH = 0

    private var pad = 0f
    private var rowH = 0f
    private var lastFocusId: String? = null

    override fun init(app: App) {
        app.scrollY = 0f
        load(app)
    }

    /**
     * When there is no API the error is set synchronously, so the next draw shows the message and
     * Retry without starting a thread.
     */
    private fun load(app: App) {
        loading = true
        error = ""
        val api = app.api
        if (api == null) {
            loading = false
            error = "Sign in to read the news"
            return
        }
        thread(name = "news-feeds") {
            try {
                val idx = api.fetchNewsIndex()
                // Returning from the thread lambda still runs the finally block, so loading is
                // cleared on this path as well.
                if (idx == null) { error = "News unavailable — check the connection"; return@thread }
                val sources = idx.sources.associateBy { it.id }
                // If articles came from sources A (3 articles) and B (1), this yields two feeds
                // with counts 3 and 1. A source id missing from the index gets a placeholder
                // Source that uses the id for its first three fields.
                feeds = idx.articles.groupBy { it.sourceId }
                    .map { (sid, arts) ->
                        Feed(sources[sid] ?: News.Source(sid, sid, sid, "", ""), arts.size,
                            arts.maxByOrNull { it.published })
                    }.sortedByDescending { it.newest?.published ?: "" }
                if (feeds.isEmpty()) error = "No feeds on this server yet"
            } catch (e: Exception) {
                Diag.report("news:feeds", e, toast = "Couldn't load the news")
                error = "Couldn't load the news"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Called from draw only for visible cards. The id is marked before the API check, so with a
     * null API it is also never retried.
     */
    private fun requestImage(app: App, feed: Feed) {
        val brief = feed.newest ?: return
        if (brief.image == null || slots.containsKey(feed.source.id) ||
            imgRequested.contains(feed.source.id)) return
        imgRequested.add(feed.source.id)
        val api = app.api ?: return
        thread(name = "news-feed-img") {
            val bytes = api.fetchNewsImage(brief.sourceId, brief.newsId) ?: return@thread
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            imgPending.add(feed.source.id to bmp)
        }
    }

    /**
     * Must run on the GL thread. If the atlas has no texture yet, the queue is left untouched for
     * a later frame.
     */
    private fun uploadPending(app: App) {
        val ta = app.coverAtlas
        if (ta.ownTextureId == 0) return
        val tex = app.texArray.size
        while (true) {
            val (sid, rawFull) = imgPending.poll() ?: break
            // The longest side is capped at a third of the atlas. With a 2048 atlas the cap is
            // 682, so a 1200×800 image scales by about 0.568 to 682×454.
            val maxDim = tex / 3
            val scaled = minOf(1f, maxDim.toFloat() / maxOf(rawFull.width, rawFull.height))
            val raw = if (scaled < 1f) Bitmap.createScaledBitmap(rawFull,
                (rawFull.width * scaled).toInt().coerceAtLeast(1),
                (rawFull.height * scaled).toInt().coerceAtLeast(1), true).also { rawFull.recycle() }
            else rawFull
            val bmp = if (raw.config != Bitmap.Config.ARGB_8888)
                raw.copy(Bitmap.Config.ARGB_8888, false).also { raw.recycle() } else raw
            val w = bmp.width; val h = bmp.height
            // The image does not fit on the rest of this row, so a new row starts below the
            // tallest image of the current one.
            if (shelfX + w > tex) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // The atlas is full. The bitmap is dropped without a slot, and because its id stays
            // requested, that card keeps only the plain panel.
            if (shelfY + h > tex) { bmp.recycle(); continue }
            // Four bytes per pixel matches the ARGB_8888 bitmap, and the upload reads it as RGBA
            // unsigned bytes.
            val buf: ByteBuffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            bmp.copyPixelsToBuffer(buf); buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ta.ownTextureId)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, shelfX, shelfY, w, h,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            // The UVs are divided by the single size tex on both axes, which treats the atlas as
            // square.
            slots[sid] = Slot(shelfX.toFloat() / tex, shelfY.toFloat() / tex,
                (shelfX + w).toFloat() / tex, (shelfY + h).toFloat() / tex, w, h)
            shelfX += w; shelfH = maxOf(shelfH, h); bmp.recycle()
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (actions.any { it == Action.BACK }) { app.goBack(); return }
        lastFocusId = app.focusManager.focusedId
    }

    override fun draw(app: App, rc: RC) {
        uploadPending(app)
        val sc = -app.scrollY
        pad = rc.dp(24f)
        rowH = rc.dp(132f)

        rc.bg()
        var y = rc.topBar(pad + sc, "ニュース",
            backAction = { app.goBack() },
            settingsAction = { app.navigate(App.Nav.Settings) }).barBottom + rc.dp(16f)

        if (feeds.isEmpty()) {
            val msg = if (error.isNotEmpty()) error else Lang.s("loading")
            rc.text(msg, pad, y + rc.textAscent(rc.sp(15)), rc.sp(15),
                rc.dimR, rc.dimG, rc.dimB)
            if (error.isNotEmpty()) {
                val bw = rc.measureText("Retry", rc.sp(15)) + rc.dp(32f)
                val btnH = rc.dp(44f)
                val focused = rc.focusable("retry", pad, y + rc.dp(40f), bw, btnH,
                    initial = true) { load(app) }
                rc.solid(pad, y + rc.dp(40f), bw, btnH, rc.panelR, rc.panelG, rc.panelB)
                if (focused || rc.eink) rc.border(pad, y + rc.dp(40f), bw, btnH, rc.dp(2f),
                    rc.accentR, rc.accentG, rc.accentB)
                rc.text("Retry", pad + rc.dp(16f), rc.textMidY(y + rc.dp(40f), btnH, rc.sp(15)),
                    rc.sp(15), rc.textR, rc.textG, rc.textB)
                y += rc.dp(40f) + btnH
            }
            app.contentHeight = rc.dp(40f) + y + app.scrollY + pad
            return
        }

        val cw = rc.w - 2 * pad
        val chH = rowH - rc.dp(12f)
        val nameSz = rc.sp(19)
        val infoSz = rc.sp(13)
        // Every feed registers a focusable, including off-screen ones, so focus navigation can
        // reach it. Only the drawing is culled below.
        feeds.forEachIndexed { i, feed ->
            val focused = rc.focusable("feed_${feed.source.id}", pad, y, cw, chH,
                    initial = i == 0) { app.navigate(App.Nav.NewsFeed(
                        feed.source.id, feed.source.short.ifEmpty { feed.source.name })) }
            if (y + chH >= 0f && y <= rc.h) {
                rc.solid(pad, y, cw, chH, rc.panelR, rc.panelG, rc.panelB)
                requestImage(app, feed)
                slots[feed.source.id]?.let { s ->
                    // Cover-fit: scale up (uniformly) until both axes fill the card, then crop
                    // the overflowing axis through the UVs — objectFit:cover done on the GPU.
                    val cover = maxOf(cw / s.w, chH / s.h)
                    // Example: a 1000×120 card with a 682×454 slot gives cover = max(1.466, 0.264)
                    // = 1.466. Then visW = 1.0 and visH ≈ 0.18, so a centred 18% band of the
                    // image's V range is shown.
                    val visW = cw / (s.w * cover); val visH = chH / (s.h * cover)
                    val du = (s.u1 - s.u0) * visW; val dv = (s.v1 - s.v0) * visH
                    val cu0 = s.u0 + (s.u1 - s.u0 - du) / 2f
                    val cv0 = s.v0 + (s.v1 - s.v0 - dv) / 2f
                    rc.batch.addQuad(pad, y, cw, chH, cu0, cv0, cu0 + du, cv0 + dv,
                        1f, 1f, 1f, if (rc.eink) 0.25f else 0.5f, -2f)
                    // Scrim: text needs to read over any cover.
                    rc.solid(pad, y, cw, chH, rc.bgR, rc.bgG, rc.bgB,
                        if (rc.eink) 0.10f else 0.45f)
                }
                // In e-ink mode every card gets a thin outline, and the accent colour marks only
                // the focused one.
                if (focused || rc.eink) {
                    rc.border(pad, y, cw, chH, rc.dp(if (rc.eink) 1f else 2f),
                        if (focused) rc.accentR else rc.textR,
                        if (focused) rc.accentG else rc.textG,
                        if (focused) rc.accentB else rc.textB)
                }
                val tx = pad + rc.dp(18f)
                rc.textClipped(feed.source.name.ifEmpty { feed.source.id }, tx,
                    y + rc.dp(26f) + rc.textAscent(nameSz), nameSz, cw - rc.dp(36f),
                    rc.textR, rc.textG, rc.textB)
                val latest = feed.newest?.let { News.publishedLabel(it.published) } ?: ""
                // Empty parts are dropped before joining, so a feed with no label shows just "12
                // articles" and no stray separator.
                val meta = listOf("${feed.count} articles", latest)
                    .filter { it.isNotEmpty() }.joinToString("  ·  ")
                rc.text(meta, tx, y + rc.dp(58f) + rc.textAscent(infoSz), infoSz,
                    rc.dimR, rc.dimG, rc.dimB)
                feed.newest?.let {
                    rc.textClipped(it.title, tx, y + chH - rc.dp(18f), infoSz,
                        cw - rc.dp(36f), rc.dimR, rc.dimG, rc.dimB)
                }
            }
            // Rows advance by rowH while cards are drawn chH tall, which leaves a 12dp gap between
            // them.
            y += rowH
        }
        app.contentHeight = y + app.scrollY + pad
    }

    override fun cleanup(app: App) {
        app.scrollY = 0f
        // The texels already written to the atlas are not cleared. The next session packs from the
        // origin again and overwrites them.
        slots.clear(); imgRequested.clear(); imgPending.clear()
        shelfX = 0; shelfY = 0; shelfH = 0
    }

    private class Feed(val source: News.Source, val count: Int, val newest: News.Brief?)
    /**
     * The pixel size w and h is kept beside the UVs so that draw can compute the image's aspect
     * ratio for the cover fit.
     */
    private class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)
}
