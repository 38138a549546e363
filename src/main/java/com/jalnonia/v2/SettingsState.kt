/*
 * Lays out the Settings list every frame and brings the focused row into view between frames. draw
 * places rows top to bottom in screen space, registers each one as focusable with its click
 * action, and records each row's content-space bounds in rects along with pad and the screen
 * height. When focus changes, update uses those records to smooth-scroll the row inside the padded
 * viewport. Most rows open another screen; the rest flip or cycle a setting in place.
 */
package com.jalnonia.v2

import com.jalnonia.Ai
import com.jalnonia.BuildConfig
import com.jalnonia.Lang
import kotlin.math.sin

/**
 * The app's Settings page: a row for each screen reached only from here and for each
 * setting the app reads (E-Ink palette, UI language, the AI's answer language, the log
 * console), plus the version and the credits.
 */
class SettingsState : GameState {
    /**
     * pad, contentW and screenH are refreshed by every draw. screenH stays 0 until the first draw,
     * which keeps update from scrolling before rects exist.
     */
    private var pad = 0f
    private var contentW = 0f
    private var animTime = 0f
    private var screenH = 0f
    /**
     * The last focus id that update scrolled for. Scrolling happens only when focus moves, so a
     * manual scroll is not pulled back on every frame.
     */
    private var lastFocus: String? = null
    /** Content-space top and height of each row, by focus id. */
    private val rects = HashMap<String, Pair<Float, Float>>()
    /**
     * scrollY as of the current draw, used to turn screen-space row tops back into content space.
     */
    private var drawnScroll = 0f

    private val langs = listOf("ja" to "日本語", "en" to "English", "fr" to "Français")

    override fun init(app: App) {
        app.scrollY = 0f
        // Cleared so that the first focused row after entering the page is scrolled into view
        // again.
        lastFocus = null
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        animTime += 0.016f
        for (a in actions) {
            if (a == Action.BACK) { app.goBack(); return }
        }
        // Keep the focused row on screen.
        val fid = app.focusManager.focusedId
        if (fid != lastFocus && fid != null && screenH > 0f) {
            lastFocus = fid
            // Example: with screenH 800, pad 48 and scrollY 0, a row at 900 with height 120 ends
            // at 1020, past 752, so the view scrolls to 268. A row above scrollY + pad scrolls to
            // pad above its top, never below 0.
            rects[fid]?.let { (top, h) ->
                if (top + h > app.scrollY + screenH - pad) app.smoothScrollTo(top + h - screenH + pad)
                else if (top < app.scrollY + pad) app.smoothScrollTo((top - pad).coerceAtLeast(0f))
            }
        }
    }

    override fun draw(app: App, rc: RC) {
        pad = rc.dp(24f)
        contentW = rc.w - pad * 2
        screenH = rc.h
        drawnScroll = app.scrollY
        rc.bg()
        // Content starts pad below the top of the screen and moves up by the scroll offset.
        var y = pad - app.scrollY
        y = rc.topBar(y, Lang.s("settings"), { app.goBack() }, SettingsRowNoOp).barBottom + rc.dp(16f)

        y = drawSection(rc, y, Lang.s("library_sources"))
        y = drawRow(rc, y, "sources", Lang.s("library_sources"), "", initial = true) { app.navigate(App.Nav.Sources) }
        y = drawRow(rc, y, "downloads", Lang.s("downloads"), "") { app.navigate(App.Nav.Downloads) }
        y = drawRow(rc, y, "dictionaries", "Dictionaries", "") { app.navigate(App.Nav.Dictionaries) }
        y = drawRow(rc, y, "jlpt", Lang.s("tests"), "JLPT") { app.navigate(App.Nav.Jlpt) }
        y = drawRow(rc, y, "news", Lang.s("news"), "") { app.navigate(App.Nav.News) }
        y += rc.dp(16f)

        y = drawSection(rc, y, "Anki")
        y = drawRow(rc, y, "anki_setup", Lang.s("deck"), app.ankiDeckName) { app.navigate(App.Nav.AnkiSetup) }
        y = drawRow(rc, y, "anki_test", Lang.s("test_anki"), "") { app.navigate(App.Nav.AnkiTest) }
        y += rc.dp(16f)

        y = drawSection(rc, y, Lang.s("display"))
        y = drawRow(rc, y, "eink", Lang.s("eink_mode"), Lang.s(if (app.eink) "on" else "off")) {
            app.eink = !app.eink
        }
        val langName = langs.firstOrNull { it.first == Lang.current }?.second ?: Lang.current
        y = drawRow(rc, y, "language", Lang.s("language"), langName) {
            val i = langs.indexOfFirst { it.first == Lang.current }
            // indexOfFirst gives -1 for a code that is not in the list, so the cycle restarts at
            // ja. Otherwise it runs ja, en, fr and wraps.
            Lang.current = langs[(i + 1) % langs.size].first
            app.context.getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putString("ui_lang", Lang.current).apply()
        }
        // Blank = follow the UI language.
        val aiLang = Ai.lang(app.context)
        val aiName = if (aiLang.isEmpty()) "$langName (auto)" else langs.firstOrNull { it.first == aiLang }?.second ?: aiLang
        y = drawRow(rc, y, "ai_lang", Lang.s("ai_lang"), aiName) {
            // The blank code comes first, so the order is auto, ja, en, fr and back to auto. An
            // unknown saved code also moves to auto.
            val codes = listOf("") + langs.map { it.first }
            Ai.setLang(app.context, codes[(codes.indexOf(aiLang) + 1) % codes.size])
        }
        y += rc.dp(16f)

        y = drawSection(rc, y, Lang.s("debug"))
        y = drawRow(rc, y, "console", Lang.s("console"), Lang.s(if (app.console) "on" else "off")) {
            app.console = !app.console
        }
        y = drawRow(rc, y, "glyph_test", "SDF", "${app.sdfFontLabels.getOrElse(app.sdfFontIdx) { "" }}") {
            app.navigate(App.Nav.GlyphTest)
        }
        y += rc.dp(16f)

        y = drawSection(rc, y, Lang.s("about"))
        y = drawRow(rc, y, "version", Lang.s("version"), BuildConfig.VERSION_NAME, action = SettingsRowNoOp)
        y = drawRow(rc, y, "credits", Lang.s("credits"), "") { app.navigate(App.Nav.Credits) }

        // y ends as the screen-space bottom of the last row, so adding scrollY gives the content
        // height. For example, scrollY 200, y 1500 and pad 48 give 1748.
        app.contentHeight = app.scrollY + y + pad
    }

    private fun drawSection(rc: RC, y: Float, title: String): Float {
        rc.text(title, pad, y + rc.dp(18f), rc.sp(12), rc.accentR, rc.accentG, rc.accentB)
        rc.solid(pad, y + rc.dp(26f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        // The title baseline is 18dp down and the rule 26dp down; the section takes 32dp in all.
        return y + rc.dp(32f)
    }

    /** A label on the left, its current value in grey on the right. */
    private fun drawRow(
        rc: RC, y: Float, id: String, label: String, value: String,
        initial: Boolean = false, action: () -> Unit,
    ): Float {
        val h = rc.dp(60f)
        val x = pad - rc.dp(8f)
        val w = contentW + rc.dp(16f)
        // Stored every frame as a content-space top, so a row drawn at y 100 with scrollY 300 is
        // stored at 400.
        rects[id] = (drawnScroll + y) to h
        // A true result from focusable draws the fill and border, in a box that reaches 8dp past
        // the padding on each side. Off E-Ink the fill alpha swings between 0.10 and 0.20.
        if (rc.focusable(id, x, y, w, h, initial = initial, action = RowAction(action))) {
            val pulse = if (rc.eink) 0.15f else 0.15f + (sin(animTime * 4f) * 0.05f)
            rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, pulse)
            rc.border(x, y, w, h, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        val size = rc.sp(16)
        val vw = rc.measureText(value, rc.sp(14))
        // The label is clipped to leave room for the value's width plus a 16dp gap. The value is
        // right-aligned at the content edge.
        rc.textClipped(label, pad, rc.textMidY(y, h, size), size, contentW - vw - rc.dp(16f), rc.textR, rc.textG, rc.textB)
        rc.text(value, pad + contentW - vw, rc.textMidY(y, h, rc.sp(14)), rc.sp(14), rc.dimR, rc.dimG, rc.dimB)
        rc.solid(pad, y + h - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + h
    }

    override fun cleanup(app: App) {
        // Leaves the shared scroll offset at 0 on exit, as init does on entry.
        app.scrollY = 0f
    }
}
