/*
 * Shows one series as season-grouped episode rows, each opening the player when activated. init
 * starts a background thread that fills seasons and then sets loaded, or records error first. draw
 * polls those volatile fields every frame and shows stored item counts and a loading line until
 * loaded is true. Layout sizes are cached from the RC and rebuilt only when the content width no
 * longer matches the screen. drawRow draws one focusable row and returns the y coordinate below
 * it, so draw can stack rows.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.local.Library

/**
 * Series drill-down — episodes grouped by season, from Library or, for a server title, the server.
 */
class LocalSeriesState(private val item: OrosApi.LibraryItem) : GameState {
    /**
     * Written only by the loader thread and read by draw; volatile lets the render thread see the
     * new list.
     */
    @Volatile private var seasons: List<OrosApi.SeasonData> = emptyList()
    @Volatile private var loaded = false
    @Volatile private var error: String? = null
    private var animTime = 0f
    /**
     * Ensures the focus manager is reset just once, on the first frame that has seasons.
     */
    private var focusSeeded = false

    override fun init(app: App) {
        app.scrollY = 0f
        // The thread is never joined; draw polls loaded to find out when it has finished.
        kotlin.concurrent.thread(name = "local-series") {
            try {
                // IPTV series: episodes fetched lazily
                if (Library.isIptv(item.id)) Library.ensureIptvEpisodes(item.id)
                // A server series or podcast lists each of its seasons from the server.
                seasons = if (!Library.isLocal(item.id)) (1..item.seasonCount.coerceAtLeast(1)).mapNotNull { app.api?.fetchSeason(item.id, it) }
                else Library.seasons(item.id).map { Library.season(item.id, it) }
            } catch (e: Exception) {
                Diag.report("library:series", e, item.id)
                // A null exception message still yields a non-null error, so draw shows the error
                // branch.
                error = e.message ?: "failed to load"
            }
            // Set after seasons or error, even on failure, so draw never waits on Loading forever.
            loaded = true
        }
    }

    private var pad = 0f
    private var titleSize = 0
    private var labelSize = 0
    private var valueSize = 0
    private var rowH = 0f
    private var sectionGap = 0f
    private var contentW = 0f
    private var layoutDone = false

    /**
     * Converts dp and sp sizes once per width, so draw does not redo them each frame.
     */
    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f)
        titleSize = rc.sp(24)
        labelSize = rc.sp(16)
        valueSize = rc.sp(13)
        rowH = rc.dp(56f)
        sectionGap = rc.dp(24f)
        contentW = rc.w - pad * 2
        layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
    }

    override fun draw(app: App, rc: RC) {
        // Width-only check: if rc.w grows from 1000 to 1200 with pad 24, contentW 952 no longer
        // matches 1152 and the layout is rebuilt.
        if (!layoutDone || contentW != rc.w - pad * 2) computeLayout(rc)
        // A fixed step per frame that drives the focus pulse in drawRow.
        animTime += 0.016f

        rc.bg()

        var y = pad - app.scrollY
        val backW = rc.measureText("←", rc.sp(20)) + rc.dp(24f)
        if (rc.focusable("back", pad, y, backW, rc.dp(54f), action = { app.goBack() })) {
            rc.border(pad, y, backW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text("←", pad + rc.dp(12f), y + rc.dp(36f), rc.sp(20), rc.textR, rc.textG, rc.textB)
        y += rc.dp(54f) + rc.dp(12f)

        rc.text(item.title(), pad, y + rc.dp(24f), titleSize, rc.textR, rc.textG, rc.textB)
        y += rc.dp(40f)
        val dictTerms = ReadingLayer.seriesDictTerms(item.id)
        // Before loading finishes, the item's stored counts stand in for the counted episodes.
        val epCount = if (loaded) seasons.sumOf { it.episodes.size } else item.episodeCount
        val seasonCount = if (loaded) seasons.size else item.seasonCount
        rc.text("$epCount episodes  ·  $seasonCount season${if (seasonCount == 1) "" else "s"}  ·  ${if (Library.isIptv(item.id)) "IPTV" else if (Library.isLocal(item.id)) "local" else "Oros"}" +
            (if (dictTerms > 0) "  ·  dictionary: $dictTerms terms" else ""),
            pad, y + rc.dp(12f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(24f) + sectionGap

        if (!loaded) {
            rc.text("Loading…", pad, y + rc.dp(24f), labelSize, rc.dimR, rc.dimG, rc.dimB)
            // y already has scrollY subtracted, so it is added back to get the full height.
            app.contentHeight = y + rowH + app.scrollY + pad
            return
        }
        error?.let {
            rc.text(it, pad, y + rc.dp(24f), labelSize, 0.9f, 0.3f, 0.3f)
            app.contentHeight = y + rowH + app.scrollY + pad
            return
        }
        // Clearing focus before the rows are drawn lets the first episode row's initial flag take
        // effect.
        if (!focusSeeded && seasons.isNotEmpty()) {
            focusSeeded = true
            app.focusManager.reset()
        }
        if (seasons.isEmpty()) {
            rc.text("No episodes listed.", pad, y + rc.dp(24f), labelSize, rc.dimR, rc.dimG, rc.dimB)
        }
        var first = true
        for (sd in seasons) {
            // The header is left out only for a single season numbered 1; season 0 is labelled
            // Specials.
            if (seasons.size > 1 || sd.season != 1) {
                val label = if (sd.season == 0) "Specials" else "Season ${sd.season}"
                rc.text(label, pad, y + rc.dp(20f), labelSize, rc.dimR, rc.dimG, rc.dimB)
                y += rc.dp(32f)
            }
            for (ep in sd.episodes) {
                val num = "%02d".format(ep.episode)
                val heading = "$num  ${if (ep.titleEn.isNotEmpty()) ep.titleEn else ep.filename}"
                val subs = ep.subtitles.joinToString(" ") { it.language }
                val progress = if (ep.watchDurationMs > 0)
                    "${((100L * ep.watchProgressMs) / ep.watchDurationMs).coerceIn(0, 100)}%" else ""
                val meta = listOf(subs, progress).filter { it.isNotEmpty() }.joinToString("  ·  ")
                val id = "ep_${ep.hash}"
                // first is true only for the very first episode across all seasons.
                y = drawRow(rc, y, id, heading, meta, first) {
                    app.navigate(App.Nav.Player(item, ep))
                }
                first = false
            }
            y += sectionGap
        }
        app.contentHeight = y + app.scrollY + pad
    }

    /**
     * Pass id as a stable key for focus tracking; the returned y is the row's bottom edge.
     */
    private fun drawRow(
        rc: RC,
        y: Float,
        id: String,
        label: String,
        value: String,
        initialFocus: Boolean = false,
        action: (() -> Unit)? = null,
    ): Float {
        val contentW = this.contentW
        if (rc.focusable(id, pad - rc.dp(8f), y, contentW + rc.dp(16f), rowH,
                initial = initialFocus, action = action ?: {})) {
            // On e-ink the highlight is drawn at a fixed alpha, without the sine pulse.
            val pulse = if (rc.eink) 0.15f else 0.15f + kotlin.math.sin(animTime * 4f) * 0.05f
            rc.solid(pad - rc.dp(8f), y, contentW + rc.dp(16f), rowH, rc.accentR, rc.accentG, rc.accentB, pulse)
            rc.border(pad - rc.dp(8f), y, contentW + rc.dp(16f), rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        // Leaves room for the right-aligned value plus a 24dp gap.
        val maxLabelW = contentW - (if (value.isNotEmpty()) rc.measureText(value, valueSize) + rc.dp(24f) else 0f)
        var shown = label
        // Each pass drops two characters and appends an ellipsis until the text fits; labels of
        // four characters or fewer are not cut further.
        while (shown.length > 4 && rc.measureText(shown, labelSize) > maxLabelW) {
            shown = shown.dropLast(2).trimEnd() + "…"
        }
        rc.text(shown, pad, y + rc.dp(24f), labelSize, rc.textR, rc.textG, rc.textB)
        if (value.isNotEmpty()) {
            val vw = rc.measureText(value, valueSize)
            rc.text(value, rc.w - pad - vw, y + rc.dp(24f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        }
        rc.solid(pad, y + rowH - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + rowH
    }

    override fun cleanup(app: App) {
        // Clears scroll so the next screen starts at the top.
        app.scrollY = 0f
    }
}
