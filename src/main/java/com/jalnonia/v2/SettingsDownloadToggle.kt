package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline

/**
 * Download/Delete toggle for the current episode. Rows are rebuilt after the
 * action so they show the new state.
 */
internal class SettingsDownloadToggle(
    private val hash: String,
    private val player: PlayerState,
) : () -> Unit {
    override fun invoke() {
        val s = Offline.state(hash)
        // Other states change nothing here, but the rows are still rebuilt.
        if (s == "none") {
            Offline.enqueue(player.page.item, player.page.episode)
            Diag.toast("Download started")
        } else if (s == "done") {
            Offline.delete(hash)
            Diag.toast("Download deleted")
        }
        player.buildSettingsRows()
    }
}
