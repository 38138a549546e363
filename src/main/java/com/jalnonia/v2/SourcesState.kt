package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Lang
import com.jalnonia.local.DeviceBooks
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb.Kind
import com.jalnonia.local.LibraryDb.Source
import com.jalnonia.local.LibraryScanner
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * Every source in the library, and, when signed in, a row for the
 * connection to the server too. Signing out lives in the server row's
 * page.
 *
 * A source's page tells you what it is and what is in it, and offers
 * scanning it again, changing it and removing it; the removal runs off
 * the GL thread and reports back through the status line.
 */
class SourcesState : GameState {

    enum class Mode { LIST, SOURCE, CONFIRM_REMOVE, SERVER }

    /**
     * Title and detail are worked out once per reload, off the GL thread, not on every frame.
     */
    private class Row(val source: Source, val title: String, val detail: String)

    @Volatile private var mode = Mode.LIST
    @Volatile private var selected: Source? = null
    @Volatile private var rows: List<Row> = emptyList()
    /** Bumps whenever [rows] changes or a page is entered — the list is
     *  loaded off the GL thread, so [rows] can arrive frames after the
     *  page was first drawn; [draw] resets the focus when this moves. */
    @Volatile private var rev = 0
    /**
     * Starts empty and at -1 so the very first draw always resets the focus and the rects.
     */
    private var seededMode: Mode? = null
    private var seededRev = -1
    @Volatile private var summary = ""
    @Volatile var status = ""
    @Volatile var statusIsError = false
    @Volatile var busy = false
    private var animTime = 0f
    private var pad = 0f
    private var contentW = 0f
    private var drawnScroll = 0f

    /**
     * Written by draw through placed() and read by update in keepFocusInView.
     */
    private val rects = ConcurrentHashMap<String, Pair<Float, Float>>()
    private var lastFocus: String? = null
    private var screenH = 0f

    override fun init(app: App) {
        app.scrollY = 0f
        reload()
    }

    /** Re-reads the list of sources off the GL thread. Called when the
     *  screen loads, and again after anything here changes what the
     *  library holds, rather than on every frame. */
    private fun reload() {
        thread(name = "sources-list") {
            val all = Library.sources()
            rows = all.map { Row(it, title(it), "${kindName(it.kind)}  ·  ${where(it)}") }
            // Moving the revision makes the next draw drop the stale focus and re-seed it on the
            // newly arrived rows.
            rev++
        }
    }

    /** Only counts this source's contents, off the GL thread. */
    private fun count(src: Source) {
        // Cleared first so the source's page shows "…" rather than the previous source's counts
        // until this count finishes.
        summary = ""
        thread(name = "sources-count") {
            // A late count for a source no longer shown is dropped.
            contents(src).let { if (selected?.id == src.id) summary = it }
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (actions.any { it == Action.BACK }) { back(app); return }
        keepFocusInView(app)
        // While this source is being scanned, the status line shows the
        // scanner's progress.
        val src = selected
        // Progress replaces the status only while the scanner is working on this same source; a
        // scan of another source leaves it alone.
        if (busy && src != null) {
            (LibraryScanner.state as? LibraryScanner.State.Scanning)?.let { s ->
                if (s.sourceId == src.id) status = "${Lang.s("scanning")}: ${s.detail}"
            }
        }
    }

    override fun cleanup(app: App) {}

    /** Switches this screen to another of its pages. */
    fun enter(m: Mode, app: App) {
        mode = m
        app.scrollY = 0f
        rev++   // a fresh page is a fresh cursor seed, even for the same mode
        if (m == Mode.LIST) {
            selected = null
            reload()
        }
    }

    private fun back(app: App) {
        when (mode) {
            Mode.LIST -> app.goBack()
            Mode.SOURCE, Mode.SERVER -> enter(Mode.LIST, app)
            Mode.CONFIRM_REMOVE -> enter(Mode.SOURCE, app)
        }
    }

    /** The username saved at login, shown on the server page. */
    private fun savedUser(app: App): String =
        app.context.getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
            .getString("login_user", "") ?: ""

    /** Translates via [Lang] on every call rather than keeping a
     *  string built earlier. */
    private fun kindName(kind: Kind): String = Lang.s(
        when (kind) {
            Kind.SERIES -> "series"
            Kind.MOVIES -> "movies"
            Kind.BOOKS -> "books"
        },
    )

    private fun title(src: Source): String =
        if (Iptv.isIptvSource(src)) "IPTV  ·  ${kindName(src.kind)}" else src.label

    private fun where(src: Source): String {
        if (Iptv.isIptvSource(src)) {
            val cats = Library.db().iptvCategories(src.id).size
            val categories = Lang.s("categories").lowercase()
            // A playlist row shows its category count, the username and
            // the host it comes from.
            return "$cats $categories" +
                "  ·  ${src.user}" + "  ·  ${hostOf(src.host)}"
        }
        // The built-in source gets its own word first.
        if (src.id == "device|builtin") return Lang.s("comes_with_app")
        if (DeviceBooks.isDevice(src) || src.type == "folder")
            return Lang.s("on_this_device")
        // An empty path adds no trailing slash, for example host "nas", share "media", path "tv"
        // gives "nas/media/tv".
        val dir = if (src.path.isEmpty()) "" else "/${src.path}"
        return "${src.host}/${src.share}$dir"
    }

    /** What this source holds, on its own line of the source's page. */
    private fun contents(src: Source): String {
        val db = Library.db()
        if (src.kind == Kind.BOOKS) {
            return String.format(Lang.s("found_books"), db.books(src.id).size)
        }
        if (Iptv.isIptvSource(src)) {
            return "${kindName(src.kind)}: ${db.iptvTitles(src.id).size}"
        }
        // Movies are counted from the series table, one entry per film.
        if (src.kind == Kind.MOVIES) {
            return String.format(Lang.s("found_films"), db.series(src.id).size)
        }
        val series = db.series(src.id)
        // One episode query per series, summed.
        val episodes = series.sumOf { db.episodes(it.id).size }
        return String.format(Lang.s("found_series"), series.size, episodes)
    }

    /** A playlist URL's scheme is not something anyone should have to
     *  read to remind them what their own account is. */
    private fun hostOf(url: String): String =
        url.removePrefix("http://").removePrefix("https://").trimEnd('/')

    /** Goes through [Library.scanInOrder]. */
    private fun scanAgain(src: Source) {
        // One scan or removal at a time; busy stays set until the scan's callback or the removal
        // thread clears it.
        if (busy) return
        busy = true
        statusIsError = false
        status = "${Lang.s("scanning")}…"
        Library.scanInOrder(listOf(src)) { results ->
            busy = false
            val st = results.firstOrNull()
            if (st is LibraryScanner.State.Failed) {
                status = st.reason
                statusIsError = true
            } else {
                status = ""
                statusIsError = false
                summary = contents(src)
            }
        }
    }

    /** Off the GL thread; reports back through [status]. */
    private fun remove(app: App, src: Source) {
        // Taken before the removal so the status message can still name the source once it is
        // gone.
        val label = title(src)
        busy = true
        thread(name = "sources-remove") {
            Library.removeSource(src.id)
            busy = false
            status = Lang.s("removed", label)
            statusIsError = false
            // Going back to the list also clears the selection and reloads the rows, so the
            // removed source drops out.
            enter(Mode.LIST, app)
        }
    }

    // ── Render ──

    override fun draw(app: App, rc: RC) {
        pad = rc.dp(24f)
        contentW = rc.w - pad * 2
        // Advances a fixed step per drawn frame rather than by wall-clock time, so the pulse and
        // spinner run at the frame rate.
        animTime += 0.016f
        rc.bg()

        // This state is reused across different screens (list / source /
        // confirm / server), so a stale focus id from an earlier mode can
        // otherwise mismatch the one about to be declared and leave the
        // highlight on an element that no longer exists. Clear the focus
        // manager and this frame's rect snapshot whenever the page changes.
        if (seededMode != mode || seededRev != rev) {
            seededMode = mode
            seededRev = rev
            app.focusManager.reset()
            lastFocus = null
            rects.clear()
        }
        // Record the scroll this frame is drawn at.
        drawnScroll = app.scrollY
        screenH = rc.h
        var y = pad - app.scrollY
        val src = selected

        val titleText = when (mode) {
            Mode.LIST -> Lang.s("library_sources")
            // With no selection, the header is empty rather than failing.
            Mode.SOURCE, Mode.CONFIRM_REMOVE -> src?.let { title(it) }.orEmpty()
            Mode.SERVER -> Lang.s("onb_server")
        }
        y = drawHeader(app, rc, y, titleText)

        // The status line rides just under the header on every page: scans
        // and removals start on one page and may answer on another.
        if (status.isNotEmpty()) {
            rc.textClipped(
                status, pad, y + rc.dp(14f), rc.sp(13),
                contentW - rc.dp(40f),
                if (statusIsError) 0.9f else rc.dimR,
                if (statusIsError) 0.3f else rc.dimG,
                if (statusIsError) 0.3f else rc.dimB,
            )
            // The spinner appears only while work is still running, not for a finished or failed
            // result.
            if (busy) rc.spinner(rc.w - pad - rc.dp(16f), y + rc.dp(10f), animTime)
            y += rc.dp(30f)
        }

        // reload() only put a source's label in [rows]; its page is
        // computed from the live [Source] at render time.
        y = when (mode) {
            Mode.LIST -> drawList(app, rc, y)
            // A source page without a selection draws only the header and status.
            Mode.SOURCE -> if (src != null) drawSource(app, rc, y, src) else y
            Mode.CONFIRM_REMOVE -> if (src != null) drawConfirm(app, rc, y, src) else y
            Mode.SERVER -> drawServer(app, rc, y)
        }

        // y is in screen space, already shifted up by the scroll, so adding scrollY back gives the
        // full content height regardless of how far the page is scrolled.
        app.contentHeight = app.scrollY + y + pad
    }

    private fun drawList(app: App, rc: RC, top: Float): Float {
        var y = top

        // Adding content comes first, above the sources.
        y = drawButton(rc, y, "add", "+  ${Lang.s("add_content")}", primary = true, initial = true) {
            app.navigate(App.Nav.AddContent)
        }
        y += rc.dp(8f)

        y = drawSection(rc, y, Lang.s("your_sources"))
        val theRows = rows
        val signedIn = app.api != null
        // With no sources and no server there is nothing to focus below the add button, so a
        // placeholder takes the list's place.
        if (theRows.isEmpty() && !signedIn) {
            rc.text(Lang.s("no_sources_yet"), pad, y + rc.dp(30f), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            return y + rc.dp(56f)
        }
        // The server row leads.
        if (signedIn) {
            y = drawRow(rc, y, "server", Lang.s("onb_server"), Config.serverHost) {
                // The server page has no source behind it; clearing the selection keeps a source
                // title out of its header.
                selected = null
                status = ""
                enter(Mode.SERVER, app)
            }
        }
        theRows.forEach { row ->
            y = drawRow(rc, y, "src_${row.source.id}", row.title, row.detail) {
                selected = row.source
                status = ""
                statusIsError = false
                count(row.source)
                enter(Mode.SOURCE, app)
            }
        }
        return y
    }

    private fun drawSource(app: App, rc: RC, top: Float, src: Source): Float {
        var y = top
        y = drawLine(rc, y, "${kindName(src.kind)}  ·  ${where(src)}", rc.sp(15))
        // While a status is showing, the summary line is hidden so the two don't stack under the
        // header.
        if (status.isEmpty()) {
            y = drawLine(rc, y, summary.ifEmpty { "…" }, rc.sp(14), dim = true)
        }
        y += rc.dp(16f)

        // The built-in source offers no actions at all.
        if (src.id == "device|builtin") return y

        // Device folders can only be removed; every other source can also
        // be scanned again and edited.
        val iptv = Iptv.isIptvSource(src)
        val device = DeviceBooks.isDevice(src)
        // The first button drawn takes the initial focus; for a device folder that is remove,
        // since scan and edit are skipped.
        var first = true
        if (!device) {
            y = drawButton(rc, y, "scan", Lang.s("scan_again"), initial = first) { scanAgain(src) }
            first = false
            y = drawButton(rc, y, "edit", Lang.s(if (iptv) "categories" else "change_kind"), initial = first) {
                // Editing is refused while a scan or removal is running.
                if (!busy) app.navigate(App.Nav.EditSource(src.id))
            }
        }
        return drawButton(rc, y, "remove", Lang.s("remove"), danger = true, initial = first) {
            if (!busy) enter(Mode.CONFIRM_REMOVE, app)
        }
    }

    private fun drawConfirm(app: App, rc: RC, top: Float, src: Source): Float {
        var y = drawLine(rc, top, Lang.s("remove_confirm", title(src)), rc.sp(17))
        y = drawLine(rc, y, Lang.s("remove_note"), rc.sp(14), dim = true)
        y += rc.dp(16f)

        // The page opens on whatever is safe; only one action here throws
        // something away, so a stray OK must not be the thing that does it.
        y = drawButton(rc, y, "cancel", Lang.s("cancel"), initial = true) { enter(Mode.SOURCE, app) }
        return drawButton(rc, y, "confirm", Lang.s("remove"), danger = true) {
            if (!busy) remove(app, src)
        }
    }

    private fun drawServer(app: App, rc: RC, top: Float): Float {
        var y = top
        y = drawLine(rc, y, Config.serverHost, rc.sp(15))
        y = drawLine(rc, y, Lang.s("signed_in_as", savedUser(app)), rc.sp(14), dim = true)
        y += rc.dp(16f)

        return drawButton(rc, y, "signout", Lang.s("sign_out"), danger = true, initial = true) {
            app.logout()
        }
    }

    // ── Primitives (the pages all share one visual rhythm) ──

    private fun drawHeader(app: App, rc: RC, top: Float, title: String): Float {
        // The back button's width is measured from its arrow every frame.
        val ascent = rc.sp(20).toFloat()
        val backW = rc.dp(24f) + rc.measureText("←", ascent.toInt())
        placed("back", top, rc.dp(54f))
        if (rc.focusable("back", pad, top, backW, rc.dp(54f)) { back(app) }) {
            rc.border(pad, top, backW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text("←", pad + rc.dp(12f), top + rc.dp(36f), ascent.toInt(), rc.textR, rc.textG, rc.textB)
        rc.textClipped(
            title, pad + backW + rc.dp(12f), top + rc.dp(38f), rc.sp(22),
            contentW - backW - rc.dp(12f), rc.textR, rc.textG, rc.textB,
        )
        return top + rc.dp(54f) + rc.dp(14f)
    }

    private fun drawSection(rc: RC, y: Float, title: String): Float {
        rc.text(title, pad, y + rc.dp(18f), rc.sp(12), rc.accentR, rc.accentG, rc.accentB)
        rc.solid(pad, y + rc.dp(26f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        return y + rc.dp(32f)
    }

    private fun drawLine(rc: RC, y: Float, text: String, size: Int, dim: Boolean = false): Float {
        // Each line takes 1.4 times the text height, leaving room between stacked lines.
        val h = rc.textHeight(size) * 1.4f
        if (dim) rc.textClipped(text, pad, y + rc.textAscent(size), size, contentW, rc.dimR, rc.dimG, rc.dimB)
        else rc.textClipped(text, pad, y + rc.textAscent(size), size, contentW, rc.textR, rc.textG, rc.textB)
        return y + h
    }

    /** The focus highlight: an accent tint that pulses, held steady on
     *  e-ink, plus an accent border. */
    private fun focusFill(rc: RC, x: Float, y: Float, w: Float, h: Float) {
        // The tint swings between 0.10 and 0.20 alpha; e-ink gets a steady 0.15 because it would
        // redraw on every frame of the pulse.
        val pulse = if (rc.eink) 0.15f else 0.15f + (sin(animTime * 4f) * 0.05f)
        rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, pulse)
        rc.border(x, y, w, h, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
    }

    /** One source in the list: its name and where it lives in grey under
     *  it, so a row tells you what it is without having to be opened. */
    private fun drawRow(
        rc: RC, y: Float, id: String, label: String, detail: String,
        action: () -> Unit,
    ): Float {
        val h = rc.dp(68f)
        val x = pad - rc.dp(8f)
        val w = contentW + rc.dp(16f)
        placed(id, y, h)
        if (rc.focusable(id, x, y, w, h) { action() }) {
            focusFill(rc, x, y, w, h)
        }
        rc.textClipped(label, pad, y + rc.dp(28f), rc.sp(16), contentW - rc.dp(24f), rc.textR, rc.textG, rc.textB)
        rc.textClipped(detail, pad, y + rc.dp(52f), rc.sp(13), contentW - rc.dp(24f), rc.dimR, rc.dimG, rc.dimB)
        rc.solid(pad, y + h - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + h
    }

    private fun drawButton(
        rc: RC, y: Float, id: String, label: String,
        primary: Boolean = false, danger: Boolean = false, initial: Boolean = false,
        action: () -> Unit,
    ): Float {
        val h = rc.dp(52f)
        placed(id, y, h)

        // A primary button gets a wash of the accent (none on e-ink) and
        // an accent border; on e-ink every button gets the border.
        if (primary) rc.solid(pad, y, contentW, h, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.25f)
        else rc.solid(pad, y, contentW, h, rc.panelR, rc.panelG, rc.panelB)
        if (primary || rc.eink) rc.border(pad, y, contentW, h, rc.dp(1f), rc.accentR, rc.accentG, rc.accentB)

        if (rc.focusable(id, pad, y, contentW, h, initial = initial) { action() }) {
            focusFill(rc, pad, y, contentW, h)
        }
        val labelS = rc.sp(16)
        if (danger) {
            // Danger labels use a fixed red instead of the theme's text colour.
            rc.text(label, pad + rc.dp(18f), rc.textMidY(y, h, labelS), labelS, 0.95f, 0.4f, 0.4f)
        } else {
            rc.text(label, pad + rc.dp(18f), rc.textMidY(y, h, labelS), labelS, rc.textR, rc.textG, rc.textB)
        }
        return y + h + rc.dp(10f)
    }

    private fun placed(id: String, y: Float, h: Float) {
        // Stored as content-space top and height, keyed by the same id passed to focusable().
        rects[id] = (drawnScroll + y) to h
    }

    /** D-pad moves the cursor, not the scroll. Keep the focused element
     *  on the glass, with a margin so it doesn't sit flush against the
     *  screen's edge. */
    private fun keepFocusInView(app: App) {
        val id = app.focusManager.focusedId
        // Acts only when the focus moves to a new id, and only once a frame has recorded the
        // screen height.
        if (id == lastFocus || id == null || screenH <= 0f) return
        lastFocus = id
        val (ty, th) = rects[id] ?: return
        val margin = pad * 2
        // Anything that fits above the bottom margin with the page at rest, and the back button,
        // is brought into view by returning to the top rather than by scrolling to the element.
        if (id == "back" || ty + th < screenH - margin) {
            // Only scrolls when the page is scrolled and the element sits within the margin of the
            // top edge.
            if (app.scrollY > 0f && ty < app.scrollY + margin) app.smoothScrollTo(0f)
            return
        }
        if (ty + th > app.scrollY + screenH - margin) {
            // Scrolls just far enough that the bottom edge clears the margin. For example, with ty
            // 900, th 52, screenH 800 and margin 48, the target is 900 + 52 − 800 + 48 = 200.
            app.smoothScrollTo(ty + th - screenH + margin)
        } else if (ty < app.scrollY + margin) {
            // Clamped at 0 so an element near the top never asks for a negative scroll.
            app.smoothScrollTo((ty - margin).coerceAtLeast(0f))
        }
    }
}
