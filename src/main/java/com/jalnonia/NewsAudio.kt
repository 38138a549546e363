/*
 * Plays one streamed audio track at a time through a single MediaPlayer, and every public call
 * posts its work to the main looper so that state changes run one after another on one thread.
 * toggle either flips pause and resume for the current id, or releases the old player and prepares
 * a new one asynchronously; the prepared listener starts playback unless a hold is engaged. hold
 * pauses playing audio and, on release, resumes only if the hold did the pausing, which
 * pausedByHold records. A self-reposting tick copies the player position while playing, and
 * stopLocked cancels it and clears all shared fields.
 */
package com.jalnonia

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/** Singleton playback helper. Owns one MediaPlayer + supports hold-to-pause:
 *  playback pauses while held and resumes on release. */
object NewsAudio {
    enum class State { IDLE, LOADING, PLAYING, PAUSED, ERROR }

    /**
     * The public fields are written only inside main-thread posts and are volatile so readers on
     * other threads see the latest values.
     */
    @Volatile var state: State = State.IDLE
        private set
    @Volatile var trackId: String = ""
        private set
    @Volatile var positionMs: Int = 0
        private set
    @Volatile var durationMs: Int = 0
        private set

    /**
     * player, held and pausedByHold are touched only on the main thread; held is not cleared by
     * stopLocked, so a hold outlives track changes.
     */
    private var player: MediaPlayer? = null
    private var held = false           // hold-to-pause is currently engaged
    private var pausedByHold = false
    private val main = Handler(Looper.getMainLooper())

    /** Start a track. Same id ⇒ toggle pause/resume. */
    fun toggle(id: String, url: String, context: Context, token: String?) {
        main.post {
            val p = player
            // Same id with a live player is a pause/resume toggle; a different id, or no player,
            // falls through to a full reload.
            if (p != null && trackId == id) {
                // A tap while the track still prepares is ignored: start would abort the load.
                if (state == State.LOADING) return@post
                pausedByHold = false
                try {
                    // Resuming reposts tick because tick stops rescheduling itself once the player
                    // is no longer playing.
                    if (p.isPlaying) { p.pause(); state = State.PAUSED }
                    else            { p.start(); state = State.PLAYING; main.post(tick) }
                } catch (ise: IllegalStateException) {
                    Diag.report("news:audio-toggle", ise)
                    stopLocked()
                }
                return@post
            }
            // stopLocked keeps an ERROR state, so state is overwritten explicitly just below.
            stopLocked()
            trackId = id
            state = State.LOADING
            positionMs = 0
            durationMs = 0
            try {
                val mp = MediaPlayer()
                player = mp
                mp.setAudioAttributes(android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                // Bearer auth header only when a token is given.
                val headers = if (token.isNullOrEmpty()) emptyMap<String, String>()
                              else mapOf("Authorization" to "Bearer $token")
                mp.setDataSource(context, Uri.parse(url), headers)
                mp.setOnPreparedListener {
                    // MediaPlayer reports -1 when the duration is unknown, as with live streams,
                    // and this stores 0 instead.
                    durationMs = it.duration.coerceAtLeast(0)
                    // A hold pressed during preparation keeps the track paused and marks
                    // pausedByHold, so releasing the hold starts it.
                    if (held) { state = State.PAUSED; pausedByHold = true }
                    else      { it.start(); state = State.PLAYING; main.post(tick) }
                }
                // The player is kept after completion, so a later toggle with the same id calls
                // start on it again.
                mp.setOnCompletionListener { positionMs = durationMs; state = State.PAUSED }
                mp.setOnErrorListener { _, what, extra ->
                    Diag.report("news:audio", null,
                        "MediaPlayer what=$what extra=$extra",
                        toast = "The audio could not be played")
                    // stopLocked sets IDLE first, then ERROR is assigned; returning true marks the
                    // error handled so MediaPlayer does not also call the completion listener.
                    stopLocked(); state = State.ERROR; true
                }
                mp.prepareAsync()
            } catch (e: Exception) {
                Diag.report("news:audio-open", e, msg = url,
                    toast = "The audio could not be played")
                stopLocked(); state = State.ERROR
            }
        }
    }

    fun seekTo(ms: Int) {
        main.post {
            try {
                // Negative targets are clamped to 0 for the seek; with no player the seek is
                // skipped but positionMs is still set.
                player?.seekTo(ms.coerceAtLeast(0))
                positionMs = ms
            } catch (ise: IllegalStateException) {
                Diag.report("news:audio-seek", ise)
            }
        }
    }

    /** Hold-to-pause. While held, playing audio is paused; on release it
     *  resumes if the hold paused it. */
    fun hold(on: Boolean) {
        main.post {
            // Repeated calls with the same value are ignored, so a second release cannot restart
            // playback.
            if (on == held) return@post
            held = on
            // With no player the hold is still recorded, and a track prepared later starts paused.
            val p = player ?: run { pausedByHold = false; return@post }
            try {
                if (on && state == State.PLAYING) {
                    p.pause(); state = State.PAUSED; pausedByHold = true
                } else if (!on && pausedByHold && state == State.PAUSED) {
                    p.start(); state = State.PLAYING; main.post(tick)
                }
            } catch (e: IllegalStateException) { Diag.report("news:audio-hold", e) }
            // Cleared on every release, even if start threw.
            if (!on) pausedByHold = false
        }
    }

    fun stop() {
        // An explicit stop ends in IDLE even from ERROR, because the assignment runs after
        // stopLocked.
        main.post { stopLocked(); state = State.IDLE }
    }

    /**
     * Cancels tick, resets and releases the player, and clears track fields; ERROR is preserved so
     * failure paths can keep it.
     */
    private fun stopLocked() {
        main.removeCallbacks(tick)
        player?.let {
            // A failing reset is reported, but release still runs so the player is freed.
            try { it.reset() } catch (e: Exception) { Diag.report("news:audio-reset", e) }
            it.release()
        }
        player = null
        pausedByHold = false
        trackId = ""
        positionMs = 0
        durationMs = 0
        if (state != State.ERROR) state = State.IDLE
    }

    /**
     * Runs every 200 ms while playing; if the player is missing or not playing it does not
     * reschedule.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            try {
                if (p.isPlaying) {
                    positionMs = p.currentPosition
                    main.postDelayed(this, 200)
                }
            } catch (e: IllegalStateException) { Diag.report("news:audio-tick", e) }
        }
    }
}
