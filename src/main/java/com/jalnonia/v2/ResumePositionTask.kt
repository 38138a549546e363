package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.local.Library

/**
 * Looks up the saved position of the episode and seeks to it on the main
 * thread, unless the saved position lies within the finished tail.
 */
internal class ResumePositionTask(
    private val itemId: String,
    private val state: PlayerState,
    private val app: App,
    private val epNum: Int,
) : () -> Unit {
    override fun invoke() {
        val resumeMs: Long =
            if (Library.isLocal(itemId)) {
                state.page.episode.watchProgressMs
            } else {
                try {
                    // Any failure fetching progress is reported and treated as position 0.
                    app.api?.fetchProgress(itemId)?.episodes?.firstOrNull { it.episode == epNum }?.positionMs ?: 0L
                } catch (e: Exception) {
                    Diag.report("player:resume", e)
                    0L
                }
            }.let { serverMs -> if (serverMs > 1_000) serverMs else Offline.localWatchPos(state.page.episode.hash) }
        // Example: durationSec 1500 gives 1,500,000 ms. A zero duration disables the near-end
        // check.
        val durMs = (state.page.episode.durationSec * 1000).toLong()
        val nearEnd = durMs > 0 && resumeMs >= durMs - state.FINISHED_TAIL_MS
        // Seeks only when past the first second and outside the finished tail.
        if (resumeMs > 1_000 && !nearEnd) {
            app.onMainThread?.invoke(
                Runnable {
                    // The player may have been torn down while the position was loading.
                    if (state.alive) app.exoPlayer?.seekTo(resumeMs)
                },
            )
        }
    }
}
