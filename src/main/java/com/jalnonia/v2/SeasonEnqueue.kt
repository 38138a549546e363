/*
 * Fetches the current season's episode list through the API and queues each episode for offline
 * download, reporting the queued count in a toast.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi

/** Queues every episode of the current season for offline download. */
internal class SeasonEnqueue(
    private val api: OrosApi,
    private val player: PlayerState,
) : () -> Unit {
    override fun invoke() {
        val data = api.fetchSeason(player.page.item.id, player.page.episode.season)
        // A null response and an empty list both take the unavailable branch.
        val eps = data?.episodes.orEmpty()
        if (eps.isEmpty()) {
            Diag.toast("Season list unavailable")
        } else {
            for (episode in eps) Offline.enqueue(player.page.item, episode)
            Diag.toast("${eps.size} episodes queued")
        }
    }
}
