package com.jalnonia.v2

import android.os.Handler
import androidx.media3.common.PlaybackParameters

/* Position mirror (~200 ms). While buffering we tick faster (50 ms).
 *
 * Condensed playback: once per tick, look at where the playhead is relative to
 * the subtitle cues and pick a speed — 1× inside a line or within 500 ms after
 * one, otherwise by distance to the next line: 16× beyond 10 s, 8× beyond 3 s,
 * 2× beyond 900 ms, 1× when closer. We only call setPlaybackParameters when the
 * target speed actually changes. */
internal class PlayerPoller(
    private val app: App,
    private val state: PlayerState,
    private val handler: Handler,
) : Runnable {
    /**
     * Each run posts the next run only at the end, so returning early (no player, not alive) stops
     * the polling loop.
     */
    override fun run() {
        val player = app.exoPlayer ?: return
        if (!state.alive) return
        // During a seekbar drag the mirrored position keeps the drag value instead of snapping
        // back to the playhead.
        if (!state.isDraggingSeekbar) {
            state.positionMs = player.currentPosition
        }
        // Duration is negative until known, so it reads as 0 here.
        state.durationMs = player.duration.coerceAtLeast(0)
        state.playing = player.isPlaying
        state.isBuffering = player.playbackState == androidx.media3.common.Player.STATE_BUFFERING
        val fmt = player.videoFormat
        // Size is taken from the first format only; later format changes are not picked up.
        if (fmt != null && state.videoWidth == 0) {
            state.videoWidth = fmt.width
            state.videoHeight = fmt.height
        }
        // Persist on a ~30 s cadence.
        if (player.currentPosition % 30_000 < 250L) state.saveProgress()
        // Card-preview end: auto-pause once the preview reaches its end.
        val pe = state.previewEndMs
        // Clearing previewEndMs first makes this pause fire once per preview.
        if (pe > 0 && player.currentPosition >= pe) {
            state.previewEndMs = 0L
            player.pause()
            // Snap the playhead back to the card's frame.
            state.cardEditor?.let {
                player.seekTo(it.frame())
                state.positionMs = it.frame()
            }
        }

        /* Skip Intro / Next Up countdown visibility. */
        val pos = player.currentPosition
        // Hidden during the first second of playback.
        state.showSkipIntro = state.openingMs > 0 && pos < state.openingMs && pos > 1000
        val inEnding = state.endingMs > 0 && player.duration > 0 &&
            pos >= player.duration - state.endingMs
        // No countdown for movies.
        if (inEnding && !state.endingCancelled && !state.showEndingCountdown
            && !state.page.item.isMovie
        ) {
            // Starts only on entering the ending window, since showEndingCountdown guards it.
            state.showEndingCountdown = true
            state.endingCountdownStart = System.currentTimeMillis()
            state.endingCountdownMs = state.NEXT_EP_COUNTDOWN_MS
        }
        // Leaving the ending window, e.g. by seeking back, re-arms the countdown and forgets a
        // cancel.
        if (!inEnding) {
            state.showEndingCountdown = false
            state.endingCancelled = false
        }

        /* Condensed playback: step speed by distance to the nearest cue. */
        if (state.condensedMode && player.isPlaying && state.mode == PlayerState.Mode.PLAYING) {
            val posNow = player.currentPosition
            val useXrt = state.xrtCues.isNotEmpty()
            val inSpeech: Boolean
            val gapPrev: Long?
            val gapNext: Long?
            if (useXrt) {
                // XRT speech comes from the current cue; plain cues test the position inclusively.
                inSpeech = state.currentXRTCue != null
                gapPrev = state.xrtCues.lastOrNull { it.endMs <= posNow }?.endMs
                gapNext = state.xrtCues.firstOrNull { it.startMs > posNow }?.startMs
            } else {
                inSpeech = state.currentCue?.let { posNow in it.startMs..it.endMs } ?: false
                gapPrev = state.cues.lastOrNull { it.endMs <= posNow }?.endMs
                gapNext = state.cues.firstOrNull { it.startMs > posNow }?.startMs
            }
            // No subtitle data: don't condense (would speed through the whole file).
            val noCues = !useXrt && state.cues.isEmpty()
            // Long.MAX_VALUE for no earlier cue keeps the 500 ms rule from matching.
            val sinceCue = if (gapPrev != null) posNow - gapPrev else Long.MAX_VALUE
            // With no later cue the distance is Long.MAX_VALUE, so the tail runs at 16×.
            val nextCue = if (gapNext != null) gapNext - posNow else Long.MAX_VALUE
            // Example: cue ended at 12,000, position 12,300, so 300 ms since the cue gives 1×.
            // Next cue 4,000 ms away gives 8×.
            val targetSpeed = when {
                noCues || inSpeech || sinceCue < 500L -> 1f
                nextCue > 10_000L -> 16f   // long mid-scene silence
                nextCue > 3_000L -> 8f     // pause between lines
                nextCue > 900L -> 2f       // approaching the next line
                else -> 1f
            }
            // Speed and volume stay unchanged while condensed mode is on but paused.
            if (targetSpeed != state.lastCondensedSpeed) {
                player.playbackParameters = PlaybackParameters(targetSpeed)
                // Mute whenever playing faster than 1×.
                player.volume = if (targetSpeed > 1f) 0f else 1f
                state.lastCondensedSpeed = targetSpeed
            }
        } else if (state.lastCondensedSpeed != 1f && !state.condensedMode) {
            // Restore the user's chosen speed immediately on toggle off.
            player.playbackParameters = PlaybackParameters(state.playbackSpeed)
            player.volume = 1f
            state.lastCondensedSpeed = 1f
        }

        // Buffering polls every 50 ms, otherwise every 200 ms.
        handler.postDelayed(this, if (state.isBuffering) 50 else 200)
    }
}
