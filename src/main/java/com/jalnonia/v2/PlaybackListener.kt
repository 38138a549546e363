/*
 * Reacts to player events and keeps the shared player state in step. Network errors rebuild the
 * media source after the delays in NET_RETRY_DELAYS_MS. Other errors get up to two in-place
 * restarts, and a network error falls to that path once the delays run out. Reaching the ready
 * state clears the shown error and resets the network count, so each new outage gets the full
 * delay list.
 */
package com.jalnonia.v2

import android.os.Handler
import android.os.Looper

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

import com.jalnonia.Diag


internal class PlaybackListener(
    private val app: App,
    private val state: PlayerState,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val exo = app.exoPlayer ?: return
        Diag.report(
            "player:error", error,
            "code=${error.errorCodeName} pos=${exo.currentPosition} " +
                "recoveries=${state.errorRecoveries} net=${state.netRecoveries} hash=${state.page.episode.hash.take(8)}",
        )
        // Network errors: rebuild the media source and retry from the last position
        // after a delay. Other errors get a stop/prepare/seek recovery.
        if (state.isNetworkError(error) && state.alive && state.netRecoveries < state.NET_RETRY_DELAYS_MS.size) {
            // The count indexes the delay table before it is bumped, so the first retry uses entry
            // 0; with three entries, the fourth network error falls through to the restart below.
            val delay = state.NET_RETRY_DELAYS_MS[state.netRecoveries]
            state.netRecoveries += 1
            val resumeAt = exo.currentPosition
            state.setPlayerError("Reconnecting… (${state.netRecoveries})")
            Diag.crumb("player", "network error, retry ${state.netRecoveries} in ${delay}ms at ${resumeAt}ms")
            // The position is captured now, and the posted block checks the player and alive flag
            // again because either may change before the delay ends.
            Handler(Looper.getMainLooper()).postDelayed({
                val e = app.exoPlayer ?: return@postDelayed
                if (!state.alive) return@postDelayed
                e.stop()
                e.setMediaSource(state.buildMediaSource(app))
                e.setVideoSurface(app.videoSurface.surface)
                e.prepare()
                if (resumeAt > 0L) e.seekTo(resumeAt)
                e.play()
            }, delay)
            return
        }
        // errorRecoveries is never reset in this class, so after two restarts every later error
        // shows the failure message.
        if (state.alive && state.errorRecoveries < 2) {
            state.errorRecoveries += 1
            val resumeAt = exo.currentPosition
            exo.stop()
            exo.setVideoSurface(app.videoSurface.surface)
            exo.prepare()
            if (resumeAt > 0L) exo.seekTo(resumeAt)
            exo.play()
            Diag.crumb("player", "recovery attempt ${state.errorRecoveries} at ${resumeAt}ms")
        } else {
            state.setPlayerError("Playback failed: ${error.errorCodeName}")
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        state.refreshAudioTracks()
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        // Only pauses caused by losing audio focus are flagged; other pause reasons leave the flag
        // as it was.
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            state.externalPause = true
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            val r = state.netRecoveries
            if (r > 0) Diag.crumb("player", "reconnected after $r")
            state.setPlayerError(null)
            state.netRecoveries = 0
            state.lastReadyMs = System.currentTimeMillis()
        }
        // Position is raised to the duration if it lags, then auto-next is requested; movies never
        // request it.
        if (playbackState == Player.STATE_ENDED && state.alive && !state.page.item.isMovie) {
            state.positionMs = state.durationMs.coerceAtLeast(state.positionMs)
            state.pendingAutoNext = true
        }
    }
}
