/*
 * Loads one library item's book on a background thread and draws its page every frame from
 * whatever has arrived so far. init resolves the book, downloads its file when it is not local,
 * builds the whole text to count characters and turn saved progress into a global offset, then
 * loads extra facts. The @Volatile fields carry these results to the drawing side, and loaded is
 * written last, whether loading succeeded or failed. draw stacks the header, cover, facts column,
 * Read button and an optional cached synopsis, then reports the total height for scrolling.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.book.BookMeta
import com.jalnonia.book.WholeBook
import com.jalnonia.local.BookInfo
import com.jalnonia.local.Books
import kotlin.concurrent.thread

/**
 * A book's own page: the cover, a column of facts about the book, a Read button and,
 * when one is known, the synopsis with its source.
 */
class BookState(private val item: OrosApi.LibraryItem) : GameState {

    /**
     * Written by the loader thread and read by draw; draw copies ref, meta and info into locals
     * once per frame, so every check and use within one frame sees the same value.
     */
    @Volatile private var ref: Books.Ref? = null
    @Volatile private var meta: BookMeta? = null
    @Volatile private var info: BookInfo.Info? = null
    /**
     * Becomes true after success and after failure alike; error being non-null is what tells the
     * two apart.
     */
    @Volatile private var loaded = false
    @Volatile private var error: String? = null
    /** Resume position as a character offset into the whole book. */
    @Volatile private var globalOffset = 0
    /**
     * Stays 0 until the whole book is built, which hides the size fact and keeps the percentage at
     * 0.
     */
    @Volatile private var charCount = 0
    /** Bytes fetched so far while the book file is downloading, -1 when not downloading. */
    @Volatile private var downloaded = -1L

    private var animTime = 0f
    /**
     * Makes the focus reset happen only once, on the first frame drawn after loading ends.
     */
    private var focusSeeded = false

    private var layoutDone = false
    private var pad = 0f
    private var contentW = 0f
    private var titleSize = 0
    private var labelSize = 0
    private var valueSize = 0

    // Wrapped synopsis, cached per synopsis text and screen width.
    private var synopsisLines: List<String> = emptyList()
    /**
     * The key always contains a slash, so this empty start value never matches a real key and the
     * first synopsis draw always wraps.
     */
    private var synopsisFor = ""

    override fun init(app: App) {
        app.scrollY = 0f
        thread(name = "book-page") {
            try {
                val b = Books.resolve(app, item.id)
                    ?: error("book not in library: ${item.id}")
                ref = b
                if (!Books.isLocal(b)) {
                    downloaded = 0
                    // Each callback value is stored for the button label. Afterwards downloaded
                    // goes back to -1, so the label falls back to "Opening…".
                    Books.ensureFile(app, b) { downloaded = it; true }
                    downloaded = -1
                }
                val src = Books.open(b)
                // meta is assigned before building, so it is kept even if the build throws.
                // finally closes the source on both paths.
                val whole = try {
                    meta = src.meta
                    WholeBook.build(src)
                } finally { src.close() }
                charCount = whole.charCount
                // Saved chapter and offset are mapped to one offset in the whole text and clamped
                // into 0..charCount. With no saved progress the result is 0, so the book opens at
                // its start.
                globalOffset = Books.progress(app, b)
                    ?.let { whole.globalOffset(it.chapter, it.charOffset).coerceIn(0, whole.charCount) } ?: 0
                info = BookInfo.load(b, meta!!, whole.charCount)
            } catch (e: Exception) {
                Diag.report("book:page", e, item.id)
                error = e.message ?: "failed to open"
            }
            loaded = true
        }
    }

    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f)
        titleSize = rc.sp(24)
        labelSize = rc.sp(16)
        valueSize = rc.sp(13)
        contentW = rc.w - pad * 2
        layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Only BACK is handled here; taps reach the back arrow and the Read button through the
        // focusable callbacks in draw.
        for (a in actions) if (a === Action.BACK) { app.goBack(); return }
    }

    private fun read(app: App) {
        app.navigate(App.Nav.Reader(item, 0, globalOffset))
    }

    /** Splits [t] into the lines [RichText] lays it out in at [size] within [maxW]. */
    private fun wrap(rc: RC, t: String, size: Int, maxW: Float): List<String> {
        val p = RichText.Parsed(t, emptyList())
        return RichText.layout(rc, p, size, maxW).map { t.substring(it.start, it.end) }
    }

    override fun draw(app: App, rc: RC) {
        // Recomputes sizes on the first frame and whenever the screen width changes.
        if (!layoutDone || contentW != rc.w - pad * 2) computeLayout(rc)
        // Advances the spinner clock by a fixed step per frame instead of measuring elapsed time.
        animTime += 0.016f
        rc.bg()
        if (loaded && !focusSeeded) {
            focusSeeded = true
            app.focusManager.reset()
        }

        // The header: a focusable back arrow and the section name.
        var y = pad - app.scrollY
        val backSize = rc.sp(20)
        val backW = rc.measureText("←", backSize) + rc.dp(24f)
        if (rc.focusable("back", pad, y, backW, rc.dp(54f)) { app.goBack() }) {
            rc.border(pad, y, backW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text("←", pad + rc.dp(12f), y + rc.dp(36f), backSize, rc.textR, rc.textG, rc.textB)
        rc.textClipped(Lang.s("books"), pad + backW + rc.dp(16f), y + rc.dp(38f),
            rc.sp(16), contentW - backW, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(54f) + rc.dp(12f)

        val b = ref
        val m = meta
        val i = info

        // ── header: cover + the facts column ───────────────────────────────
        val coverW = rc.dp(150f)
        // Covers use a 1:1.4 shape, so 150dp wide gives 210dp tall.
        val coverH = coverW * 1.4f
        if (!rc.cover("cover_${item.id}", pad, y, coverW, coverH)) {
            rc.solid(pad, y, coverW, coverH, rc.panelR, rc.panelG, rc.panelB)
        }
        if (rc.eink) rc.border(pad, y, coverW, coverH, 1f, rc.textR, rc.textG, rc.textB)

        val colX = pad + coverW + rc.dp(20f)
        val colW = rc.w - pad - colX
        var cy = y
        // The title wraps to the column width and is cut at three lines.
        for (line in wrap(rc, item.title(), titleSize, colW).take(3)) {
            cy += rc.dp(28f)
            rc.text(line, colX, cy, titleSize, rc.textR, rc.textG, rc.textB)
        }
        cy += rc.dp(8f)
        if (b != null && b.author.isNotEmpty()) {
            cy += rc.dp(22f)
            rc.textClipped(b.author, colX, cy, labelSize, colW, rc.textR, rc.textG, rc.textB)
        }
        val facts = ArrayList<String>()
        if (i != null) {
            // Publisher and date share one line; when both are empty the line is skipped.
            listOf(i.publisher, i.date).filter { it.isNotEmpty() }.joinToString("  ·  ")
                .takeIf { it.isNotEmpty() }?.let { facts.add(it) }
            if (i.edition.isNotEmpty()) facts.add("底本  ${i.edition}")
            if (i.firstPublished.isNotEmpty()) facts.add("初出  ${i.firstPublished}")
        }
        if (m != null && b != null) {
            val fmt = b.format.name.lowercase()
            facts.add("$fmt${if (m.vertical) "  ·  縦書き" else ""}  ·  ${m.language}")
        }
        if (charCount > 0) {
            // Page count is estimated at ~600 characters a page.
            facts.add("約 %,d 文字  ·  約 %d ページ".format(charCount, (charCount / 600).coerceAtLeast(1)))
        }
        if (i != null && i.identifier.isNotEmpty()) facts.add(i.identifier)
        for (f in facts) {
            cy += rc.dp(20f)
            rc.textClipped(f, colX, cy, valueSize, colW, rc.dimR, rc.dimG, rc.dimB)
        }

        // ── the Read button, showing load progress until the book is open ───
        cy += rc.dp(16f)
        val btnH = rc.dp(48f)
        // Multiplies as Long so large offsets cannot overflow Int; offset 45,000 of 150,000 gives
        // 30.
        val pct = if (charCount > 0) (globalOffset * 100L / charCount).toInt() else 0
        // Priority order: still loading (with download progress when known), then failure, then
        // resume with percentage, then plain read.
        val label = when {
            !loaded -> if (downloaded >= 0 && b != null)
                "Downloading…  ${downloaded / 1024} / ${b.sizeBytes / 1024} KB"
            else "Opening…"
            error != null -> "Couldn't open: $error"
            globalOffset > 0 -> Lang.s("continue_reading") + "  ·  " + pct + "%"
            else -> Lang.s("read")
        }
        // Text width plus 48dp, at least 200dp, but never wider than the column; the cap wins when
        // the column is narrower than 200dp.
        val btnW = maxOf(rc.measureText(label, labelSize) + rc.dp(48f), rc.dp(200f)).coerceAtMost(colW)
        val focused = rc.focusable("read", colX, cy, btnW, btnH, initial = true) {
            // Presses are ignored until loading has finished without error.
            if (loaded && error == null) read(app)
        }
        rc.solid(colX, cy, btnW, btnH, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.25f)
        rc.border(colX, cy, btnW, btnH, rc.dp(if (focused) 3f else 1f),
            rc.accentR, rc.accentG, rc.accentB)
        rc.textClipped(label, colX + rc.dp(24f), cy + rc.textMidY(0f, btnH, labelSize),
            labelSize, btnW - rc.dp(48f), rc.textR, rc.textG, rc.textB)
        if (!loaded) rc.spinner(colX + btnW + rc.dp(32f), cy + btnH / 2f, animTime)
        cy += btnH
        // Continues below whichever ends lower, the cover or the button.
        y = maxOf(y + coverH, cy) + rc.dp(28f)

        // ── synopsis, with its source ───────
        if (i != null && i.synopsis.isNotEmpty()) {
            val key = "${i.synopsis.hashCode()}/${rc.w}"
            if (synopsisFor != key) {
                // Each paragraph wraps separately, and blank paragraphs stay as empty lines so the
                // spacing is kept.
                synopsisLines = i.synopsis.split('\n').flatMap {
                    if (it.isBlank()) listOf("") else wrap(rc, it, rc.sp(15), contentW)
                }
                synopsisFor = key
            }
            rc.solid(pad, y, contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
            y += rc.dp(16f)
            val lh = rc.textHeight(rc.sp(15)) * 1.5f
            val asc = rc.textAscent(rc.sp(15))
            for (line in synopsisLines) {
                rc.text(line, pad, y + asc, rc.sp(15), rc.textR, rc.textG, rc.textB)
                y += lh
            }
            // For the Wikipedia source, the article title is added after the source name.
            val src = if (i.synopsisSource == "Wikipedia") "Wikipedia  ·  ${i.wikiTitle}" else i.synopsisSource
            if (src.isNotEmpty()) {
                y += rc.dp(6f)
                rc.text(src, pad, y + rc.dp(14f), valueSize, rc.dimR, rc.dimG, rc.dimB)
                y += rc.dp(24f)
            }
        }

        // y is in scrolled coordinates, so adding scrollY back gives the full page height, plus
        // bottom padding.
        app.contentHeight = app.scrollY + y + pad
    }

    override fun cleanup(app: App) {
        // Resets scroll so the next screen starts at its top.
        app.scrollY = 0f
    }
}
