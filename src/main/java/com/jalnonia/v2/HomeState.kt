package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import com.jalnonia.Lang
import com.jalnonia.News
import com.jalnonia.OrosApi
import com.jalnonia.ScrollPhysics
import com.jalnonia.local.BookCovers
import com.jalnonia.local.Books
import com.jalnonia.local.IptvCovers
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Home: cover grid grouped by origin — remote server and local
 *  Library shelves. */
class HomeState : GameState {

    private class Feed(
        val id: String,
        val origin: String,
        val kind: String,
        val items: List<OrosApi.LibraryItem>,
    ) {
        val scroll = ScrollPhysics()
        var cardsY = 0f
        var bottom = 0f
        var top = 0f
    }

    private var feeds = emptyList<Feed>()
    private var seeded = false
    private var serverCount = -1
    private var localCount = -1
    private var seenRevision = -1
    private var loading = true
    private var density = 1f

    private val pullThreshold get() = density * 72f    // px

    override fun init(app: App) {
        density = app.density
        // Taking the current revision keeps the first update from rebuilding again right after
        // init.
        seenRevision = app.libraryRevision
        // Applied one time, on the first draw that has rows.
        pendingScroll = HomeScroll.load(app.context)
        // The raw drag only drives the visuals;
        // release past the threshold is what requests the reload.
        app.onPullRelease = { pulled ->
            if (pulled >= pullThreshold) app.refreshLibrary()
        }
        rebuild(app)
        // Per-episode progress ("continue watching") — read instantly
        // from cache, then refresh in the background.
        cwEntries = app.continueEntries
        // The refreshed list is picked up in update when App's reference changes.
        app.api?.let { api -> thread(name = "continue-refresh") { app.refreshContinue(api) } }

        // Carousels swipe.  A drag that starts inside a feed row is
        // tracked by ITS ScrollPhysics.
        app.onHorizontalScroll = lambda@{ dx ->
            val f = rowAtScreenY(app) ?: return@lambda
            // dx is added to the offset captured at touch-down, not to the current offset, so it
            // must be the total drag since the finger went down.
            f.snapTo(hScrollAtDown + dx)
        }
        app.onHorizontalFling = lambda@{ vx ->
            rowAtScreenY(app)?.fling(vx)
            // Clearing the latch makes the next touch-down hit-test the rows again.
            activeScroll = null
        }
    }

    /** The feed row under the down-finger (hit geometry from last draw). */
    @Volatile
    private var activeScroll: ScrollPhysics? = null
    private var hScrollAtDown = 0f
    private fun rowAtScreenY(app: App): ScrollPhysics? {
        // Once a row is latched at touch-down, later move events keep steering it even if the
        // finger drifts vertically into another row.
        activeScroll?.let { return it }
        val sy = app.touchDownY
        // Before the first draw there is no geometry to hit-test.
        if (cachedCardH <= 0f) return null
        // Continue-watching row either hijacks the drag...
        if (cwEntries.isNotEmpty() && sy in cwCardsY..(cwCardsY + cwCardH)) {
            hScrollAtDown = cwScroll.offset
            activeScroll = cwScroll
            return cwScroll
        }
        // ...or its Feed's.
        val f = feeds.firstOrNull { sy in it.cardsY..(it.cardsY + cachedCardH) }
            ?: return null
        hScrollAtDown = f.scroll.offset
        activeScroll = f.scroll
        return f.scroll
    }

    // Cached geometry for scroll math
    private var cachedCardW = 0f
    private var cachedCardH = 0f
    private var cachedSpacing = 0f
    private var cachedPad = 0f
    private var cachedScreenW = 0f
    private var cachedScreenH = 0f

    private fun rebuild(app: App) {
        // Horizontal scroll position per feed outlives a list rebuild —
        // without this, a rebuild snaps the dpad-focused carousel back to card one.
        val prior = feeds.associateBy { it.id }
        val out = mutableListOf<Feed>()
        val server = app.library
        if (server.isNotEmpty()) {
            val origin = "Oros · ${Config.serverHost}"
            val movies = server.filter { it.isMovie }
            val podcasts = server.filter { it.isPodcast }
            // Anything that is neither movie nor podcast lands in series.
            val series = server.filter { !it.isMovie && !it.isPodcast }
            if (series.isNotEmpty()) out += Feed("srv-series", origin, Lang.s("series"), series)
            if (movies.isNotEmpty()) out += Feed("srv-movies", origin, Lang.s("movies"), movies)
            if (podcasts.isNotEmpty()) out += Feed("srv-podcasts", origin, Lang.s("podcasts"), podcasts)
        }
        // JLPT past-exam practice — each exam is a card whose generated
        // cover shows progress and how many answers are correct.
        if (app.api != null && app.jlptExams.isNotEmpty()) {
            val jlptExams = app.jlptExams
            val origin = "Oros · ${Config.serverHost}"
            out += Feed(
                "srv-jlpt", origin, Lang.s("tests"),
                jlptExams.map { m ->
                    OrosApi.LibraryItem(
                        "jlpt:${m.id}", app.TYPE_JLPT, m.label,
                        m.label, "", 0, 0, 0,
                    )
                }
            )
            jlptCovers(app, jlptExams)
        }
        // Latest news — one card per source, ordered by its newest article.
        val news = app.newsIndex
        if (news != null) {
            val byId = news.sources.associateBy { it.id }
            // Card count is the source's article count. Rows are ordered by each source's newest
            // article, newest first.
            val heads = news.articles
                .groupBy { it.sourceId }
                .mapNotNull { (sid, arts) ->
                    arts.maxByOrNull { it.published }?.let { top ->
                        val name = byId[sid]?.short?.takeIf { it.isNotEmpty() }
                            ?: byId[sid]?.name ?: sid
                        top to OrosApi.LibraryItem(
                            "news:$sid", app.TYPE_NEWS, name,
                            name, "", arts.size, 0, 0,
                        )
                    }
                }
                .sortedByDescending { (top, _) -> top.published }
            if (heads.isNotEmpty()) {
                val origin = "Oros · ${Config.serverHost}"
                out += Feed("srv-news", origin, Lang.s("news"), heads.map { it.second })
                // Passes the newest article of each source, in card order.
                newsCovers(app, heads.map { it.first })
            }
        }
        if (app.serverBooks.isNotEmpty()) {
            val origin = "Oros · ${Config.serverHost}"
            out += Feed("srv-books", origin, Lang.s("books"),
                app.serverBooks.map { Books.item(it) })
        }
        for (f in Library.feeds()) {
            if (f.items.isNotEmpty()) {
                val kind = when (f.kind) {
                    LibraryDb.Kind.MOVIES -> Lang.s("movies")
                    LibraryDb.Kind.BOOKS -> Lang.s("books")
                    else -> Lang.s("series")
                }
                out += Feed(f.id, f.origin, kind, f.items)
            }
        }
        // Request covers for every book card on the home.
        val bookItems = out.flatMap { it.items }.filter { Library.isBook(it) }
        BookCovers.load(app, bookItems)
        // Carry each row's horizontal scroll over the rebuild.
        for (f in out) prior[f.id]?.let { f.scroll.snapTo(it.scroll.offset) }
        feeds = out
        // Must match the sum tested in update, or every frame would see a count change and
        // rebuild.
        serverCount = server.size + app.serverBooks.size
        localCount = Library.items().size
        // Loading means no rows at all; draw uses it for the centre message and applyPendingScroll
        // to wait.
        loading = out.isEmpty()
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // A revision bump always rebuilds. The count check catches changes that arrive without a
        // bump.
        if (app.libraryRevision != seenRevision) {
            seenRevision = app.libraryRevision
            rebuild(app)
        } else if (app.library.size + app.serverBooks.size != serverCount ||
            Library.items().size != localCount) {
            // Library counts changed — rebuild the rows.
            rebuild(app)
        }
        // Advance horizontal scroll physics
        for (f in feeds) f.scroll.update(0.016f)
        cwScroll.update(0.016f)
        // Per-episode resume marks arrive from the background fetch —
        // pick them up here.
        if (app.continueEntries !== cwEntries) cwEntries = app.continueEntries
        // Moving focus is what scrolls the focused card into view.
        val fid = app.focusManager.focusedId
        // Runs only when focus changes, so a scroll the user made by hand isn't pulled back every
        // frame.
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    override fun draw(app: App, rc: RC) {
        density = rc.density
        val pad = rc.dp(24f)
        val cardW = rc.dp(100f)
        val cardH = rc.dp(140f)
        val spacing = rc.dp(10f)

        // Cache for scroll math in update() and the swipe handlers
        cachedCardW = cardW; cachedCardH = cardH; cachedSpacing = spacing
        cachedPad = pad; cachedScreenW = rc.w; cachedScreenH = rc.h

        // Focus is reset once, the first time any row exists.
        if (!seeded && feeds.isNotEmpty()) { seeded = true; app.focusManager.reset() }

        // Pull to refresh — content sits down with the finger, capped at 1.5x
        val threshold = pullThreshold
        // While refreshing, the content is held at exactly the threshold. Otherwise it is capped:
        // at density 2 the threshold is 144px and the cap is 216px.
        val pullY = if (app.refreshing) threshold else app.pullY.coerceAtMost(1.5f * threshold)
        val T = -app.scrollY + pullY

        rc.bg()
        if (pullY > 0f) {
            val spinCenterY = pullY / 2f
            if (app.refreshing) {
                // Slow rotating ring of small dots
                app.spinnerTime += 0.016f
                val dots = 8
                val ringR = rc.dp(12f)
                for (i in 0 until dots) {
                    // Dot i sits at i/8 of the circle, and the ring turns at 6 radians per second
                    // of spinnerTime.
                    val angle = (i.toFloat() / dots) * 2f * kotlin.math.PI.toFloat() + app.spinnerTime * 6f
                    val dr = ringR
                    // Dot size grows from 0.5 to 0.94 of 3dp around the ring, and alpha from 0.3
                    // to about 0.91.
                    val dot = rc.dp(3f) * (i.toFloat() / dots * 0.5f + 0.5f)
                    rc.solid(rc.w / 2f + cos(angle) * dr - dot,
                        spinCenterY + sin(angle) * dr - dot, dot * 2f, dot * 2f,
                        rc.accentR, rc.accentG, rc.accentB,
                        0.3f + 0.7f * (i.toFloat() / dots))
                }
            } else if (pullY > threshold * 0.3f) {
                // Tests the uncapped pullY. The cap is never below the threshold, so the hint
                // switches at the same point.
                val hint = Lang.s(if (app.pullY >= threshold) "release_to_refresh"
                    else "pull_to_refresh")
                val tw = rc.measureText(hint, rc.sp(13))
                rc.text(hint, (rc.w - tw) / 2f,
                    spinCenterY + rc.textAscent(rc.sp(13)) / 2f, rc.sp(13),
                    rc.dimR, rc.dimG, rc.dimB)
            }
        }
        rc.text("Oros", pad, T + pad + rc.dp(28f), rc.sp(28),
            rc.accentR, rc.accentG, rc.accentB)

        // Settings burger
        val burgerSz = rc.dp(54f)
        val burgerX = rc.w - pad - burgerSz
        val burgerY = T + pad
        val burgerFocused = rc.focusable("settings", burgerX, burgerY, burgerSz, burgerSz) {
            app.navigate(App.Nav.Settings) }
        rc.solid(burgerX, burgerY, burgerSz, burgerSz, rc.panelR, rc.panelG, rc.panelB)
        rc.burger(burgerX, burgerY, burgerSz, burgerSz, focused = burgerFocused)

        var gridY = T + pad + rc.dp(56f)
        val focusedId = app.focusManager.focusedId
        val onboarding = noVideos(app)

        // Zero-content state: offer the manual add as the first thing —
        // an empty library means "finish setup", not "browse nothing".
        if (onboarding) gridY = drawAddContentButton(app, rc, gridY, pad)

        // "Continue watching" row — resume points for every episode at
        // a meaningful position.
        if (cwEntries.isNotEmpty()) {
            gridY = drawContinueRow(app, rc, gridY, pad, focusedId)
        }

        for ((fi, f) in feeds.withIndex()) {
            // Max scroll for this feed: one stride per card, minus the
            // trailing gap, plus padding on both sides.
            val totalW = pad + f.items.size * (cardW + spacing) - spacing + pad
            f.scroll.max = (totalW - rc.w).coerceAtLeast(0f)
            // Focus ids are "f{row}-{card}" by position in feeds, so the same id can name a
            // different card after a rebuild.
            val rowActive = focusedId?.startsWith("f${fi}-") == true

            // Section label
            val titleSz = rc.sp(15)
            val originSz = rc.sp(12)
            val kindW = rc.measureText(f.kind, titleSz)
            if (rowActive) rc.text(f.kind, pad, gridY + rc.dp(16f), titleSz,
                rc.accentR, rc.accentG, rc.accentB)
            else rc.text(f.kind, pad, gridY + rc.dp(16f), titleSz,
                rc.dimR, rc.dimG, rc.dimB)
            rc.textClipped("·  ${f.origin}", pad + kindW + rc.dp(10f),
                gridY + rc.dp(16f), originSz, rc.w - pad * 2f - kindW - rc.dp(10f),
                rc.dimR, rc.dimG, rc.dimB, 0.8f)

            val cardY = gridY + rc.dp(28f)
            f.cardsY = cardY
            // top and bottom are stored in content coordinates (scrollY added back), so
            // ensureFocusVisible can compare them with scrollY.
            f.top = gridY + app.scrollY
            f.bottom = cardY + cardH + app.scrollY

            // Cards of this row (apply horizontal scroll)
            var activeHX = 0f; var activeItem: OrosApi.LibraryItem? = null
            for ((j, item) in f.items.withIndex()) {
                val baseX = pad + j * (cardW + spacing) - f.scroll.offset
                val id = "f$fi-$j"
                val tappedItem = item   // each card opens ITS item
                // Registered before the off-screen culling below, so the D-pad can still move onto
                // cards scrolled out of view. Only the first card of the first row auto-focuses,
                // and only when neither the continue row nor the add button claims focus.
                val focused = rc.focusable(id, baseX, cardY, cardW, cardH,
                    initial = fi == 0 && j == 0 && cwEntries.isEmpty() && !onboarding) { app.openItem(tappedItem) }

                if (baseX + cardW < 0) continue
                if (baseX > rc.w) continue

                // The focused card is skipped here and drawn after the loop, so its enlarged frame
                // overlaps its neighbours instead of sitting under them.
                if (focused) { activeHX = baseX; activeItem = item; continue }
                // No cover yet: draw a slab and ask for the poster.
                if (!rc.cover("cover_${item.id}", baseX, cardY, cardW, cardH)) {
                    rc.solid(baseX, cardY, cardW, cardH, rc.panelR, rc.panelG, rc.panelB)
                    wantPoster(app, item)
                }
            }

            // Focused card on top, enlarged, with border + caption
            activeItem?.let { item ->
                val pop = if (rc.eink) 0f else rc.dp(6f)
                val fx = activeHX - pop
                val fy = cardY - pop
                val fw = cardW + pop * 2f
                val fh = cardH + pop * 2f
                if (!rc.cover("cover_${item.id}", fx, fy, fw, fh)) {
                    rc.solid(fx, fy, fw, fh, rc.panelR, rc.panelG, rc.panelB)
                    wantPoster(app, item)
                }
                rc.border(fx, fy, fw, fh,
                    if (rc.eink) rc.dp(1f) else rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
                rc.textClipped(item.title(), activeHX, cardY + cardH + rc.dp(20f),
                    rc.sp(12), cardW + rc.dp(40f), rc.textR, rc.textG, rc.textB)
            }

            gridY = cardY + cardH + rc.dp(38f)
        }
        app.contentHeight = gridY + app.scrollY
        // Runs after layout, so row scroll max values and cached geometry are current when the
        // saved offsets are clamped.
        applyPendingScroll(app)

        if (loading) {
            // No server configured or the server list has loaded, and there are no local items
            // either.
            val nothing = (app.api == null || app.libraryLoaded) && Library.items().isEmpty()
            // The add-content button is already on screen for a fresh library —
            // don't stack "no sources configured" text on top of it.
            if (!(nothing && noVideos(app))) {
                val msg = Lang.s(if (nothing) "no_sources" else "loading_library")
                val tw = rc.measureText(msg, rc.sp(18))
                rc.text(msg, (rc.w - tw) / 2f, rc.h / 2f,
                    rc.sp(18), rc.dimR, rc.dimG, rc.dimB)
            }
        }
    }

    /** News sources whose cover is already fetched or in flight ("sourceId:id"). */
    private val newsCoverDone: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /** Covers for the news cards: the newest article's picture when it has one,
     *  else a generated tile. Runs on a background thread; a failed cover is
     *  forgotten so the next rebuild tries again. */
    private fun newsCovers(app: App, briefs: List<News.Brief>) {
        val api = app.api ?: return
        // Set.add returns false for a key already present, so this filter keeps only briefs never
        // started before and marks them in one step. The key carries the article id, so a newer
        // article from the same source gets a fresh cover.
        val todo = briefs.filter { newsCoverDone.add("${it.sourceId}:${it.id}") }
        if (todo.isEmpty()) return
        thread(name = "news-covers") {
            for (b in todo) {
                try {
                    // One cover key per source, so a newer article's cover replaces the older one
                    // on the same card.
                    val key = "cover_news:${b.sourceId}"
                    var bmp: Bitmap? = null
                    if (b.image != null) {
                        val bytes = api.fetchNewsImage(b.sourceId, b.newsId)
                        // decodeByteArray returns null for undecodable bytes, which falls through
                        // to the generated tile.
                        if (bytes != null) bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    app.coverCache.uploadFromBitmap(key,
                        bmp ?: BookCovers.generate(b.title, News.publishedLabel(b.published)))
                } catch (e: Exception) {
                    Diag.report("news:cover", e, b.id)
                    // Forgetting the key lets a later rebuild try this cover again.
                    newsCoverDone.remove("${b.sourceId}:${b.id}")
                }
            }
        }
    }

    /** Generated covers for the JLPT test cards, showing progress and
     *  correct answers from each exam's saved answers. Re-rendered only when
     *  the text changed or the cover is no longer resident. */
    private val jlptCoverText = HashMap<String, String>()
    private fun jlptCovers(app: App, exams: List<Jlpt.ExamMeta>) {
        for (m in exams) {
            val s = Jlpt.score(m.key, JlptSync.answersFor(m.id))
            // Example: 12 of 40 answered, 9 correct, shows "12/40  ·  9正解". Before any answer it
            // shows just the total.
            val line = if (s.answered == 0) "${s.total}問" else
                "${s.answered}/${s.total}  ·  ${s.correct}正解"
            val key = "cover_jlpt:${m.id}"
            // Re-uploads only when the score text changed or the cache has evicted the cover.
            if (jlptCoverText[key] == line && app.coverCache.resident(key)) continue
            jlptCoverText[key] = line
            app.coverCache.uploadFromBitmap(key, BookCovers.generate("JLPT  ${m.label}", line), true)
        }
    }

    /** Lazily pull (and cache) the poster for a locally-watched series. */
    private fun wantPoster(app: App, item: OrosApi.LibraryItem) {
        // Only local items of these two type strings, exactly as cased, fetch posters here.
        if ((item.type == "MOVIE" || item.type == "series") && Library.isLocal(item.id))
            IptvCovers.want(app, item)
    }

    /** True when the home shows no watchable video at all — the trigger for
     *  the prominent "add content" button. Books shelves don't count: a
     *  books-only library still has no videos to offer. */
    private fun noVideos(app: App): Boolean =
        app.library.isEmpty() && (app.api == null || app.libraryLoaded) &&
            Library.feeds().none { it.kind != LibraryDb.Kind.BOOKS && it.items.isNotEmpty() }

    /** The big, accent-ringed "＋ Add content" tile shown when there are no
     *  videos yet. Focusable and auto-focused, so the D-pad lands here on a
     *  fresh install. */
    private fun drawAddContentButton(
        app: App, rc: RC, y: Float, pad: Float,
    ): Float {
        // Width capped at 480dp on wide screens.
        val w = min(rc.w - 2f * pad, rc.dp(480f))
        val h = rc.dp(68f)
        val id = "add_content"
        val focused = rc.focusable(id, pad, y, w, h, initial = true) { app.navigate(App.Nav.AddContent) }
        rc.solid(pad, y, w, h, rc.panelR, rc.panelG, rc.panelB)
        if (focused) {
            rc.solid(pad, y, w, h, rc.accentR, rc.accentG, rc.accentB, 0.2f)
            rc.border(pad, y, w, h, rc.dp(if (rc.eink) 1f else 3f), rc.accentR, rc.accentG, rc.accentB)
        } else {
            rc.border(pad, y, w, h, rc.dp(1f), rc.accentR, rc.accentG, rc.accentB,
                if (rc.eink) 1f else 0.6f)
        }
        rc.textClipped("+  ${Lang.s("add_content")}", pad + rc.dp(18f),
            y + rc.dp(30f), rc.sp(17), w - rc.dp(36f),
            rc.textR, rc.textG, rc.textB)
        rc.textClipped(Lang.s("no_videos"), pad + rc.dp(18f),
            y + rc.dp(54f), rc.sp(12), w - rc.dp(36f),
            rc.dimR, rc.dimG, rc.dimB)
        return y + h + rc.dp(20f)
    }

    private val CONTINUE_ROW_ID = "cw"

    // Continue-watching row state
    private var cwEntries: List<OrosApi.ContinueEntry> = emptyList()
    private var cwCardsY = 0f
    private var cwCardW = 0f; private var cwCardH = 0f
    private val cwScroll = ScrollPhysics()

    /** Draws the resume row; returns the Y for what follows. */
    private fun drawContinueRow(
        app: App, rc: RC, y: Float, pad: Float,
        focusedId: String?,
    ): Float {
        val cardW = rc.dp(190f)                 // landscape 16:9
        // 190dp wide gives 106.875dp tall.
        val cardH = cardW * 9f / 16f
        val spacing = rc.dp(10f)
        cwCardW = cardW; cwCardH = cardH
        val titleH = rc.dp(34f)

        val active = focusedId?.startsWith("cw-") == true
        val labelSz = rc.sp(15)
        val label = Lang.s("continue_watching")
        rc.text(label, pad, y + rc.dp(16f), labelSz,
            if (active) rc.accentR else rc.dimR,
            if (active) rc.accentG else rc.dimG,
            if (active) rc.accentB else rc.dimB)
        val cardsY = y + rc.dp(28f)
        cwCardsY = cardsY

        val totalW = pad + cwEntries.size * (cardW + spacing) - spacing + pad
        cwScroll.max = (totalW - rc.w).coerceAtLeast(0f)

        for ((i, e) in cwEntries.withIndex()) {
            val baseX = pad + i * (cardW + spacing) - cwScroll.offset
            // The entry's item may be absent from the library. Then a tap does nothing and the
            // caption shows the raw itemId.
            val item = app.library.firstOrNull { it.id == e.itemId }
            val id = "cw-$i"
            // The focus target spans the card and its two caption lines.
            val w = rc.focusable(id, baseX, cardsY, cardW, cardH + titleH,
                initial = i == 0) { if (item != null) app.continueFrom(item, e) }

            if (baseX + cardW < 0 || baseX > rc.w) continue

            // Backdrop: the episode's own still when pulled, else a dark slab.
            if (!rc.frame(app.continueKey(e), baseX, cardsY, cardW, cardH))
                rc.solid(baseX, cardsY, cardW, cardH, rc.panelR, rc.panelG, rc.panelB)

            // Resume progress bar — always drawn, so even a bare slab reads
            // as "in progress".
            val barH = rc.dp(3f)
            val barY = cardsY + cardH - barH
            rc.solid(baseX, barY, cardW, barH, 0f, 0f, 0f, 0.55f)
            val f = e.fraction()
            if (f > 0f) rc.solid(baseX, barY, cardW * f, barH,
                rc.accentR, rc.accentG, rc.accentB)

            val name = item?.title() ?: e.itemId
            rc.textClipped(name, baseX, cardsY + cardH + rc.dp(15f), rc.sp(12),
                cardW, rc.textR, rc.textG, rc.textB)
            val tag = when {
                item?.isMovie == true -> minutesIn(e)
                // Season is shown only past season 1: "S02E05" versus "E05".
                e.season > 1 -> "S%02dE%02d".format(e.season, e.episode)
                else -> "E%02d".format(e.episode)
            }
            val line = if (e.resumed) tag else "$tag  ·  ${Lang.s("play")}"
            rc.textClipped(line, baseX, cardsY + cardH + rc.dp(30f), rc.sp(11),
                cardW, rc.dimR, rc.dimG, rc.dimB)

            if (w) rc.border(baseX, cardsY, cardW, cardH,
                rc.dp(if (rc.eink) 1f else 3f),
                rc.accentR, rc.accentG, rc.accentB)
        }
        return cardsY + cardH + titleH + rc.dp(18f)
    }

    private fun minutesIn(e: OrosApi.ContinueEntry): String {
        // Whole minutes, rounded down: 150 000 ms is "2 min in", and under a minute shows the play
        // label.
        val m = (e.positionMs / 60_000).toInt()
        return if (m > 0) "%d min in".format(m) else Lang.s("play")
    }

    // ---- Scroll position ---------------------------------------------------
    // Remember both the vertical scroll and every horizontal carousel
    // offset, and put them (and the matching focus) back on return.

    /** Vertical scroll + {feedId: horizontal scroll}. Applied on the next
     *  [draw] once the rows exist, one-shot. */
    private var pendingScroll: HomeScroll? = null
    /** Last focused id already mapped onto a scroll position — so that
     *  moving focus is what scrolls the row. */
    private var lastFocusId: String? = null

    /** Bring the focused item onto the screen — horizontally when it sits in
     *  a clipped carousel, vertically when its row is below the fold. */
    private fun ensureFocusVisible(app: App, id: String?) {
        if (id == null) return
        when {
            // These ids sit at the top of the page, so the view returns to 0.
            id == "settings" || id == "jlpt" -> app.smoothScrollTo(0f)
            id.startsWith("cw-") -> {
                val i = id.removePrefix("cw-").toIntOrNull() ?: return
                if (cwCardW > 0f) scrollRowIntoView(cwScroll, i, cwCardW)
                app.smoothScrollTo(0f)
            }
            else -> {
                val p = parseFocus(id) ?: return
                val (fi, idx) = p
                val feed = feeds.getOrNull(fi) ?: return
                scrollRowIntoView(feed.scroll, idx)
                if (fi == 0) app.smoothScrollTo(0f)
                else when {
                    // Scrolls just far enough to show the row's bottom, plus one pad of margin.
                    feed.bottom > app.scrollY + cachedScreenH ->
                        app.smoothScrollTo(feed.bottom - cachedScreenH + cachedPad)
                    feed.top < app.scrollY ->
                        app.smoothScrollTo((feed.top - cachedPad).coerceAtLeast(0f))
                }
            }
        }
    }

    /** "f0-3" → (row 0, card 3); null for anything that isn't a poster. */
    private fun parseFocus(id: String): Pair<Int, Int>? {
        if (!id.startsWith("f")) return null
        val body = id.substring(1)
        val fi = body.substringBefore('-').toIntOrNull() ?: return null
        // Parsed from the whole id; the leading "f" contains no '-', so "f2-7" gives (2, 7) and
        // "fx-1" gives null.
        val idx = id.substringAfter('-').toIntOrNull() ?: return null
        return fi to idx
    }

    /**
     * Defaults to poster width; the continue row passes its own wider cards.
     */
    private fun scrollRowIntoView(row: ScrollPhysics, idx: Int, cardW: Float = cachedCardW) {
        if (cardW <= 0f) return
        val x = pad() + idx * (cardW + cachedSpacing)
        val scr = row.offset
        when {
            // Snaps so the card's right edge sits one pad inside the screen's right edge. The
            // other branch keeps one pad of space on the left.
            x + cardW > scr + cachedScreenW - pad() -> row.snapTo(x + cardW - cachedScreenW + pad() * 2)
            x < scr + pad() -> row.snapTo((x - pad()).coerceAtLeast(0f))
        }
    }

    private fun pad() = cachedPad

    private fun applyPendingScroll(app: App) {
        val p = pendingScroll ?: return
        // loading is true exactly when there are no rows, so the saved position stays pending
        // until at least one row exists.
        if (loading && feeds.isEmpty()) return   // rows not built yet — keep it
        pendingScroll = null
        // Clamped because the content may be shorter than when the position was saved.
        app.scrollY = p.y.coerceIn(0f, app.maxScrollY())
        for (f in feeds) p.rows[f.id]?.let { f.scroll.offset = it.coerceIn(0f, f.scroll.max) }
        p.rows[CONTINUE_ROW_ID]?.let { cwScroll.offset = it.coerceIn(0f, cwScroll.max) }

        // …and land the FOCUS on the row that was occupying the top of the
        // screen, at the card that was under it.
        val topRow = feedAtScrollTop(app)
        val row = feeds.getOrNull(topRow)
        // With no videos and the view at the top, focus goes to the add-content button rather than
        // a poster.
        if (noVideos(app) && app.scrollY <= 0f) {
            app.focusManager.focusOn("add_content")
        } else if (row != null && cachedCardW > 0f && row.items.isNotEmpty()) {
            val stride = cachedCardW + cachedSpacing
            // Rounds to the nearest card. Stride 110, offset 280: 280/110 + 0.5 = 3.04, so card 3.
            val col = if (stride > 0f) ((row.scroll.offset / stride) + 0.5f).toInt() else 0
            app.focusManager.focusOn("f$topRow-${col.coerceIn(0, row.items.size - 1)}")
        }
        // Recording the restored focus stops the next update from treating it as a move and
        // scrolling away from the restored position.
        lastFocusId = app.focusManager.focusedId
        Diag.crumb("home", "restored scroll y=${app.scrollY.toInt()} rows=${p.rows.size} " +
            "focus=$lastFocusId")
    }

    /** The row whose scroll extent owns the top edge of the viewport. */
    private fun feedAtScrollTop(app: App): Int =
        feeds.indexOfFirst { it.bottom > app.scrollY }.coerceAtLeast(0)

    private fun saveScroll(app: App) {
        // With nothing to save, the position stored earlier is left in place.
        if (feeds.isEmpty() && cwEntries.isEmpty()) return
        val rows = HashMap<String, Float>(feeds.size + 1)
        for (f in feeds) rows[f.id] = f.scroll.offset
        if (cwEntries.isNotEmpty()) rows[CONTINUE_ROW_ID] = cwScroll.offset
        HomeScroll.save(app.context, HomeScroll(app.scrollY, rows))
    }

    override fun cleanup(app: App) {
        saveScroll(app)
        // Handlers are cleared so gestures stop reaching this state once it has left.
        app.scrollY = 0f
        app.onHorizontalScroll = null
        app.onHorizontalFling = null
        app.onPullRelease = null
    }
}
