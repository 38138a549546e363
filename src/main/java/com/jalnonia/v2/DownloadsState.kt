/*
 * Draws the offline downloads page: a header with item count and total size, a progress banner
 * while a download runs, then one row per stored item. The list of items is cached in metas and
 * reloaded only on init and after a delete, while the banner reads Offline state on every draw.
 * Each row registers two focusable regions: the whole row opens the player, and a right-hand zone
 * deletes the item. Draw also sets app.contentHeight so scrolling can reach the last row.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.Offline

/**
 * Downloads page with storage stats. Lists Offline.list(). Selecting a row
 * plays that offline episode via App.navigate(Player(navItem, navEpisode)).
 * The delete zone removes the download and shows a toast.
 */
class DownloadsState : GameState {
    /**
     * Holds a snapshot of Offline.list(), so other changes to the stored downloads show up only
     * after init or a delete.
     */
    private var metas: List<Offline.Meta> = emptyList()

    override fun init(app: App) {
        app.scrollY = 0f
        refresh()
    }

    private fun refresh() {
        metas = Offline.list()
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Only BACK is handled here; row selection is wired through the rc.focusable callbacks in
        // draw.
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
        val pad = rc.dp(20f)
        val contentW = rc.w - pad * 2
        // Subtracting scrollY moves the content up as the page scrolls; contentHeight later adds
        // it back.
        var y = rc.dp(28f) - app.scrollY

        val back = rc.dp(44f)
        rc.focusable("back", pad - rc.dp(8f), y - rc.dp(6f), back, rc.dp(40f)) { app.goBack() }
        rc.text("<", pad, y + rc.textAscent(20), 20, rc.textR, rc.textG, rc.textB)
        // Divides by 1e9 for decimal GB, so 2_500_000_000 bytes shows as "2.5 GB".
        val totalGb = Offline.totalBytes() / 1e9
        rc.text(
            "${Lang.s("downloaded_episodes")}  ·  ${metas.size} · " +
                "${"%.1f".format(totalGb)} GB",
            pad + back, y + rc.textAscent(18), 18, rc.textR, rc.textG, rc.textB
        )
        y += rc.dp(56f)

        // active job banner (progress row)
        val activeHash = Offline.activeHash
        if (activeHash != null) {
            val m = Offline.meta(activeHash)
            // If no meta exists for the active hash, the first 8 characters of the hash stand in
            // as the title.
            val title = m?.titleEn ?: activeHash.take(8)
            rc.solid(pad, y, contentW, rc.dp(36f), rc.panelR, rc.panelG, rc.panelB)
            val pct = Offline.activePct
            // The bar width is the percent times the content width, so pct 50 on 300px gives
            // 150px.
            rc.solid(pad, y + rc.dp(32f), contentW * (pct / 100f), rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
            rc.text(
                "Downloading $title…  ${pct}%", pad + rc.dp(10f), y + rc.dp(10f) + rc.textAscent(13),
                13, rc.textR, rc.textG, rc.textB
            )
            y += rc.dp(48f)
        }

        // The empty message needs both an empty list and no active job; a running job alone still
        // shows its banner.
        if (metas.isEmpty() && Offline.activeHash == null) {
            rc.text(
                "No downloads yet — use the player's settings panel.",
                pad, y + rc.textAscent(14), 14, rc.dimR, rc.dimG, rc.dimB
            )
            app.contentHeight = y + rc.textHeight(14) + app.scrollY + pad
            return
        }

        val rowH = rc.dp(64f)
        // delete zone (separate focusable part, same row)
        val delX = rc.w - rc.dp(72f)
        for (m in metas) {
            val mm = m // capture for closures
            val rowFocused = rc.focusable("dl_${m.hash}", pad, y, rc.w - pad * 2, rowH - rc.dp(8f), action = {
                app.navigate(App.Nav.Player(Offline.navItem(mm), Offline.navEpisode(mm)))
            })
            val delFocused = rc.focusable("dlx_${m.hash}", delX, y, rc.w - pad - delX, rowH - rc.dp(8f), action = {
                Offline.delete(mm.hash)
                refresh()
                Diag.toast("Deleted ${mm.titleEn}" + (if (mm.itemType.equals("MOVIE", true)) "" else " E${mm.episode}"))
            })
            rc.solid(pad, y, rc.w - pad * 2, rowH - rc.dp(8f), rc.panelR, rc.panelG, rc.panelB)
            if (rowFocused) rc.border(pad, y, rc.w - pad * 2, rowH - rc.dp(8f), rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            if (delFocused) rc.border(delX, y, rc.w - pad - delX, rowH - rc.dp(8f), rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            val title = if (m.itemType.equals("MOVIE", true)) m.titleEn
                        else "${m.titleEn}  S${m.season}E${m.episode}"
            rc.text(title, pad + rc.dp(12f), y + rc.dp(8f) + rc.textAscent(15), 15, rc.textR, rc.textG, rc.textB)
            val gb = "%.1f".format(m.sizeBytes / 1e9)
            // The check on watchDurMs avoids dividing by zero; 1_800_000 ms watched of 3_600_000
            // ms shows "50%".
            val sub = if (m.watchDurMs > 0) "  ·  ${(m.watchPosMs * 100 / m.watchDurMs).toInt()}%" else ""
            rc.text("$gb GB$sub", pad + rc.dp(12f), y + rc.dp(30f) + rc.textAscent(12), 12, rc.dimR, rc.dimG, rc.dimB)
            rc.text("✕", delX + rc.dp(24f), y + rowH / 2f - rc.dp(4f) + rc.textAscent(16), 16, rc.dimR, rc.dimG, rc.dimB)
            y += rowH
        }
        // Adding scrollY back gives the unscrolled height of the content, plus bottom padding.
        app.contentHeight = y + app.scrollY + pad
    }

    /**
     * Resets the scroll position so the next screen starts at the top.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
