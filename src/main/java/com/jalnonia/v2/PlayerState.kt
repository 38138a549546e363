/*
 * Runs one episode's full-screen playback inside App's frame loop. init builds an ExoPlayer on the
 * main looper with a listener and a poller, then starts threads for the resume position, audio
 * peaks, subtitles and the next episode. update and draw then run every frame on the GL thread,
 * reading what those helpers write. Subtitle lines draw word spans as tap targets that open a
 * dictionary card; from the card, CardEditor can build a sentence card, added to AnkiDroid with a
 * screenshot and an audio clip. Player calls go through onMain, and cleanup saves progress and
 * preferences and releases the player.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.GLES30
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import com.jalnonia.Ai
import com.jalnonia.AnkiHelper
import com.jalnonia.BuildConfig
import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.SrtParser
import com.jalnonia.jp.CueWrap
import com.jalnonia.local.EmbeddedSubs
import com.jalnonia.local.Library
import com.jalnonia.local.LocalMedia
import com.jalnonia.local.LocalPlayback
import com.jalnonia.local.SubtitleTap
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Full-screen video player: the media3 player and its helpers (listener, poller, resume,
 * peaks, progress), Japanese subtitles with word spans from the reading layer, the word card,
 * the sentence-card editor, the settings panel and the next-episode countdown.
 */
class PlayerState(val page: PlayerPage) : GameState {
    /**
     * Only one overlay is active at a time. PLAYING shows the controls, CARD the word card, EDITOR
     * hands every action to CardEditor, and SETTINGS shows the panel.
     */
    enum class Mode { PLAYING, CARD, EDITOR, SETTINGS }

    /** What a sentence card is made of; CardEditor narrows the span, the frame and the text. */
    data class CardSpec(
        val expression: String,
        val reading: String,
        val sentence: String,
        val furigana: String,
        val startMs: Long,
        val endMs: Long,
        val frame: Long,
        val meaning: String = "",
        val source: String = "",
        val jlpt: String = "",
    )

    // ── constants read through the instance ──
    /** Saved positions this close to the end count as finished (3 % of the runtime). */
    val FINISHED_TAIL_MS: Long = (page.episode.durationSec * 1000 * 0.03).toLong()
    /**
     * Length of the next-episode countdown; init also uses it as endingMs for a series, while a
     * movie gets 0.
     */
    val NEXT_EP_COUNTDOWN_MS: Long = 10_000L
    /** Growing backoff of the network retries. */
    val NET_RETRY_DELAYS_MS: LongArray = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)

    /**
     * Volatile so other threads see the change. init sets it, and cleanup clears it right after
     * saving progress.
     */
    @Volatile var alive = false
    var errorRecoveries = 0
    var netRecoveries = 0
    var externalPause = false
    var lastReadyMs = 0L
    /**
     * Written through setPlayerError, for example when init fails to build the source. draw shows
     * any non-null message in a banner at the top.
     */
    @Volatile var playerError: String? = null; private set

    /**
     * Seeks, drags and the card editor set this locally at once, ahead of the player. While a drag
     * runs, the bar follows the finger, and the player is only sought on release.
     */
    var positionMs = 0L
    var durationMs = 0L
    /**
     * update consumes this flag once; it moves to the next episode unless the countdown was
     * cancelled or no next episode is known.
     */
    var pendingAutoNext = false
    var isDraggingSeekbar = false
    var playing = false
    var isBuffering = false
    var videoWidth = 0
    var videoHeight = 0
    /**
     * End of the card editor's preview range; stopPreview and closeEditor set it back to 0.
     */
    var previewEndMs = 0L
    var cardEditor: CardEditor? = null
    var showSkipIntro = false
    var openingMs = 0L
    var endingMs = 0L
    var endingCancelled = false
    var showEndingCountdown = false
    var endingCountdownStart = 0L
    var endingCountdownMs = 0L
    /**
     * While condensed mode is on, the player rate stays at 1 and playbackSpeed only changes the
     * stored value; init and the speed row both check this flag.
     */
    var condensedMode = page.prefs.condensed
    var mode = Mode.PLAYING
    /**
     * Always replaced as a whole list, never changed in place, by the subtitle thread and by
     * takeTapped, so a reader sees either the old list or the new one.
     */
    @Volatile var cues: List<SrtParser.Cue> = emptyList()
    var currentCue: SrtParser.Cue? = null
    /**
     * Reading-layer lines carrying the word analysis; until they arrive, lines draw without tap
     * targets. setSubtitles writes xrtDict and xrtVersion before this field, so a reader that sees
     * the new lines also sees the dictionary their dictIdx values index.
     */
    @Volatile var xrtCues: List<OrosApi.XRTCue> = emptyList()
    @Volatile private var xrtDict: List<OrosApi.DictEntry>? = null
    @Volatile private var xrtVersion = 0
    var currentXRTCue: OrosApi.XRTCue? = null
    var lastCondensedSpeed = 1f
    var playbackSpeed = page.prefs.playbackSpeed
    @Volatile var peaks: OrosApi.Peaks? = null
    /**
     * openCard sets 1 while the Anki lookup runs, which dims the mine button; the lookup thread
     * writes the result, and 3 draws the button as already added.
     */
    @Volatile var ankiCheckResult = 0
    @Volatile var ankiFoundNoteId = 0L
    var deltaSpacing = page.prefs.deltaSpacing

    /**
     * Working copy that the settings rows change; cleanup saves it with the live speed, condensed
     * flag and spacing folded in.
     */
    private var prefs = page.prefs
    private var appRef: App? = null
    /**
     * Posts to the main looper, where the poller runs and where cleanup removes it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var listener: PlaybackListener? = null
    private var poller: PlayerPoller? = null
    private var tap: SubtitleTap? = null
    /**
     * Cues collected by the SubtitleTap callback and read under the same lock. tappedSeen is how
     * many of them takeTapped has already turned into cues.
     */
    private val tapped = ArrayList<EmbeddedSubs.Cue>()
    private var tappedSeen = 0
    /**
     * Starts as the page's next episode; when that is null for a series, findNext fills it in from
     * the season list.
     */
    @Volatile private var nextEpisode: OrosApi.Episode? = page.next
    /**
     * Wall-clock time until which the controls stay visible during play; 0 hides them at once.
     */
    private var controlsUntil = 0L
    private var lastUpdateMs = 0L
    /**
     * Set by any action and cleared by any touch; CardEditor reads it through host.
     */
    private var gamepad = false
    private var eink = false

    // audio tracks offered by the media, from onTracksChanged
    private var audioGroups: List<Tracks.Group> = emptyList()
    /**
     * Index into audioGroups of the track group in use; it falls back to 0 when none is selected.
     */
    private var audioIdx = 0

    // settings panel
    private class Row(val id: String, val label: String, val value: String, val adjust: ((Int) -> Unit)?, val action: () -> Unit)
    private var settingsRows: List<Row> = emptyList()

    // word card
    private var card: DictCard.Entry? = null
    private var cardWord: OrosApi.XRTWord? = null
    private var cardCue: SrtParser.Cue? = null
    private val ai = CardAi("player")
    @Volatile private var mineState = 0     // 0 idle, 1 adding, 2 added, 3 failed
    @Volatile private var flagState = 0     // 0 idle, 1 sending, 2 sent, 3 failed
    /**
     * Whether playback was running when the card or editor opened from PLAYING, so that closing
     * can resume it. Opening the editor from the card keeps the first value.
     */
    private var resumeAfterCard = false

    // sentence card
    @Volatile private var creating = false
    @Volatile private var createStatus: String? = null
    @Volatile private var previewing = false
    /**
     * Set by the card thread, then taken and cleared by draw on the GL thread, which answers with
     * the captured JPEG or null.
     */
    @Volatile private var captureRequest: FrameCaptureCallback? = null

    // seek bar geometry of the last draw (x, y, w, h)
    private var seekRect = floatArrayOf(0f, 0f, 0f, 0f)

    /**
     * CardEditor's view of the player: live state read through getters, plus commands whose player
     * calls go through onMain.
     */
    private val host = object : CardEditor.Host {
        override val eink get() = this@PlayerState.eink
        override val gamepad get() = this@PlayerState.gamepad
        override val creating get() = this@PlayerState.creating
        override val createStatus get() = this@PlayerState.createStatus
        override val peaks get() = this@PlayerState.peaks
        override val previewing get() = this@PlayerState.previewing
        override val hold get() = 0
        // Shows a single frame by pausing and seeking there, and ends any range preview.
        override fun previewFrame(ms: Long) { onMain { it.pause(); it.seekTo(ms) }; positionMs = ms; this@PlayerState.previewing = false }
        // Records where the range ends and marks a preview as running; stopPreview clears both and
        // pauses.
        override fun playRange(startMs: Long, endMs: Long) {
            previewEndMs = endMs; this@PlayerState.previewing = true
            onMain { it.seekTo(startMs); it.play() }
        }
        override fun stopPreview() { previewEndMs = 0L; this@PlayerState.previewing = false; onMain { it.pause() } }
        override fun close() { closeEditor() }
        override fun create(spec: CardSpec) { createCard(spec) }
        // Draws a black box with the editor's frame time in place of a picture; frame 3725000 ms
        // is shown centred as "1:02:05".
        override fun drawVideoThumb(rc: RC, x: Float, y: Float, w: Float, h: Float) {
            rc.solid(x, y, w, h, 0f, 0f, 0f)
            val t = clock(cardEditor?.frame() ?: positionMs)
            val s = rc.sp(11)
            rc.text(t, x + (w - rc.measureText(t, s)) / 2f, rc.textMidY(y, h, s), s, rc.dimR, rc.dimG, rc.dimB)
        }
    }

    // ── lifecycle ─────────────────────────────────────────────────────

    override fun init(app: App) {
        appRef = app
        alive = true
        // When signed in, the API is also handed to Offline.
        app.api?.let { Offline.api = it }
        val ep = page.episode
        // The intro end becomes the target of the Skip intro button: 90 s becomes 90000 ms.
        openingMs = (ep.introEndSec * 1000).toLong()
        // A series episode counts down through its last seconds to the next one.
        endingMs = if (page.item.isMovie) 0L else NEXT_EP_COUNTDOWN_MS
        val local = Library.isLocal(page.item.id)
        // A local file without a Japanese sidecar has its embedded track tapped while it plays.
        if (local && Offline.videoFile(ep.hash) == null && !LocalMedia.hasSubtitleQuick(ep.hash, "ja") &&
            LocalMedia.videoUri(ep.hash)?.scheme?.startsWith("http") == false) {
            // The tap is set up only for a library item with no download and no Japanese sidecar,
            // whose uri exists and is not http(s); a missing uri also means no tap. Its callback
            // adds cues under the tapped lock.
            tap = SubtitleTap("ja") { c -> synchronized(tapped) { tapped += c } }
        }
        // The player lives on the main looper, like its listener and poller.
        val start = Runnable {
            // The new player is published in app.exoPlayer, where onMain and cleanup look it up.
            val exo = LocalPlayback.withoutTextTracks(ExoPlayer.Builder(app.context).build())
            app.exoPlayer = exo
            val l = PlaybackListener(app, this)
            listener = l
            exo.addListener(l)
            // A failing source leaves the player with no media and shows the message through
            // playerError; prepare and play still run.
            try {
                exo.setMediaSource(buildMediaSource(app))
            } catch (e: Exception) {
                Diag.report("player:source", e, ep.hash)
                setPlayerError("Playback failed: ${e.message}")
            }
            exo.setVideoSurface(app.videoSurface.surface)
            // Condensed mode starts at the normal rate, whatever the stored speed.
            exo.playbackParameters = PlaybackParameters(if (condensedMode) 1f else playbackSpeed)
            exo.prepare()
            exo.play()
            // The poller is posted once here; cleanup removes it from the handler.
            val p = PlayerPoller(app, this, handler)
            poller = p
            handler.post(p)
        }
        // Without an onMainThread hook, the setup runs on the calling thread.
        app.onMainThread?.invoke(start) ?: start.run()
        // These threads start straight away, alongside player setup. The resume lookup is skipped
        // for fromStart, and the season lookup runs only for a series whose next episode is
        // unknown.
        if (!page.fromStart) thread(name = "player-resume") { ResumePositionTask(page.item.id, this, app, ep.episode)() }
        thread(name = "player-peaks") { PeaksLoader(app, this)(ep.hash) }
        thread(name = "player-subs") { loadSubtitles(app) }
        if (!page.item.isMovie && nextEpisode == null) thread(name = "player-season") { findNext(app) }
        app.orientation?.setPolicy(prefs.orientation)
        // Controls stay up for 3 s after opening.
        controlsUntil = System.currentTimeMillis() + 3000
        buildSettingsRows()
    }

    /** The player, its source and helpers outlive a GL context loss: nothing to rebuild. */
    override fun reinitGL(app: App) {}

    override fun cleanup(app: App) {
        // Progress is saved first, from the last known position, and then alive is cleared. The
        // player is released on the main looper after its poller and listener are removed.
        saveProgress()
        alive = false
        val stop = Runnable {
            poller?.let { handler.removeCallbacks(it) }
            val exo = app.exoPlayer
            listener?.let { exo?.removeListener(it) }
            exo?.release()
            app.exoPlayer = null
        }
        app.onMainThread?.invoke(stop) ?: stop.run()
        // Puts the shared blitter back to its default alignment; draw sets topAlign to true in
        // portrait.
        app.videoBlit.topAlign = false
        // The working prefs, with the live speed, condensed flag and spacing, are written once
        // here.
        PlayerPrefs.save(app.context, prefs.copy(playbackSpeed = playbackSpeed, condensed = condensedMode, deltaSpacing = deltaSpacing))
        // A played-through embedded track becomes the episode's sidecar.
        val t = tap
        // Tapped cues are saved as a sidecar only when the tap reports complete. The list is
        // copied under the lock and written on its own thread, so cleanup does not wait on file
        // I/O.
        if (t != null && t.complete) {
            val got = synchronized(tapped) { tapped.toList() }
            val hash = page.episode.hash
            thread(name = "player-tap-save") {
                if (LocalMedia.saveTapped(hash, "ja", got)) Diag.crumb("subs", "saved ${got.size} tapped cues for $hash")
            }
        }
        ai.clear()
    }

    /** The local download, else the local library file, else the server's stream. */
    fun buildMediaSource(app: App): MediaSource {
        val h = page.episode.hash
        // A download comes before the library's uri; either plays through LocalPlayback, with the
        // tap's extractors when a tap exists.
        val uri = Offline.videoFile(h)?.let { Uri.fromFile(it) } ?: LocalMedia.videoUri(h)
        if (uri != null) return LocalPlayback.mediaSource(uri, tap?.extractorsFactory())
        // Streaming needs a signed-in API; the exception lands in init's catch and becomes
        // playerError. The stream uses 30 s connect and read timeouts and at least 8 retries per
        // load.
        val api = app.api ?: throw IllegalStateException("not signed in")
        // The stream needs the session's token, which the plain http source does not send.
        return ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory().setDefaultRequestProperties(api.authHeaders())
                .setConnectTimeoutMs(30_000).setReadTimeoutMs(30_000),
            DefaultExtractorsFactory().setTextTrackTranscodingEnabled(false),
        ).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(8))
            .createMediaSource(MediaItem.fromUri(Uri.parse(api.streamUrl(h))))
    }

    /**
     * media3 puts its IO error codes in 2000..2999, and file-not-found is excluded. A connection
     * timeout counts as a network error; a download that has been deleted does not.
     */
    fun isNetworkError(e: PlaybackException): Boolean =
        e.errorCode in 2000..2999 && e.errorCode != PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND

    fun setPlayerError(msg: String?) { playerError = msg }

    /**
     * Keeps only the audio groups; audioIdx falls back to 0 when none is selected. Rows are
     * rebuilt only while the panel is open, and the Audio row appears once there are at least two
     * groups.
     */
    fun refreshAudioTracks() {
        val exo = appRef?.exoPlayer ?: return
        audioGroups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        audioIdx = audioGroups.indexOfFirst { it.isSelected() }.coerceAtLeast(0)
        if (mode == Mode.SETTINGS) buildSettingsRows()
    }

    /** Persists the position off the GL thread: the local library, else the offline store and the server. */
    fun saveProgress() {
        val hash = page.episode.hash
        val pos = positionMs
        // Falls back to the episode's listed length while the player has no duration: durationSec
        // 1440 gives 1440000 ms.
        val dur = durationMs.takeIf { it > 0 } ?: (page.episode.durationSec * 1000).toLong()
        // A position of 0 means nothing has been watched, so nothing is written.
        if (pos <= 0L) return
        val api = appRef?.api
        when {
            // Position, duration and hash are captured before the thread starts, so later frames
            // cannot change what is saved.
            Library.isLocal(page.item.id) -> thread(name = "player-progress") { LibraryProgressSaver(hash, pos, dur)() }
            api != null -> thread(name = "player-progress") { ProgressRecorder(hash, pos, dur, api)() }
            else -> thread(name = "player-progress") { Offline.recordProgress(hash, pos, dur) }
        }
    }

    /**
     * The player is looked up when the runnable runs, so a command that arrives after cleanup
     * released the player finds null and does nothing.
     */
    private fun onMain(f: (ExoPlayer) -> Unit) {
        val app = appRef ?: return
        val r = Runnable { app.exoPlayer?.let(f) }
        app.onMainThread?.invoke(r) ?: r.run()
    }

    // ── subtitles and the season ──────────────────────────────────────

    /** Server track ▸ sidecar ▸ embedded track (read now for a download, tapped during play for a local file). */
    private fun loadSubtitles(app: App) {
        val h = page.episode.hash
        try {
            // A library item reads only its sidecar. Otherwise the server's Japanese track comes
            // first, and the download's embedded track is used only when there is no such track or
            // the fetch returns null.
            val srt = if (Library.isLocal(page.item.id)) LocalMedia.subtitleText(h, "ja", 0)
            else page.episode.subtitles.firstOrNull { EmbeddedSubs.normalizeLanguage(it.language) == "ja" }
                ?.let { app.api?.fetchSubtitle(it.url) }
                ?: Offline.videoFile(h)?.let { f -> EmbeddedSubs.extract(Uri.fromFile(f), "ja")?.let(EmbeddedSubs::toSrt) }
            // Blank or missing text leaves the cues as they are.
            if (!srt.isNullOrBlank()) setSubtitles(srt)
        } catch (e: Exception) { Diag.report("player:subs", e, h) }
    }

    /**
     * Plain cues are published before the reading layer is built, so lines show even when it
     * fails; they then have no word spans.
     */
    private fun setSubtitles(srt: String) {
        cues = SrtParser.parse(srt)
        val xrt = try { ReadingLayer.build(srt, page.item.id, page.episode.hash, 0) } catch (e: Exception) { Diag.report("player:xrt", e); null }
        if (xrt != null) { xrtDict = xrt.dict; xrtVersion = xrt.version; xrtCues = xrt.cues }
    }

    /**
     * Picks the smallest episode number above the current one in the same season: on episode 2 of
     * a season with episodes 1, 2 and 4, it picks 4. A failed lookup or the last episode leaves
     * nextEpisode null, so no countdown or auto-next happens.
     */
    private fun findNext(app: App) {
        val ep = page.episode
        val list = try {
            if (Library.isLocal(page.item.id)) Library.season(page.item.id, ep.season).episodes
            else app.api?.fetchSeason(page.item.id, ep.season)?.episodes.orEmpty()
        } catch (e: Exception) { Diag.report("player:season", e); emptyList() }
        nextEpisode = list.filter { it.episode > ep.episode }.minByOrNull { it.episode }
    }

    /**
     * Saves progress before the loading screen replaces this one; with no next episode known, it
     * does nothing.
     */
    private fun playNext(app: App) {
        val n = nextEpisode ?: return
        saveProgress()
        app.replace(Screen.PLAYER, PlayerLoadingState(page.item, n))
    }

    // ── update ────────────────────────────────────────────────────────

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Tapped cues are merged before the current line is chosen.
        takeTapped()
        val pos = positionMs
        currentCue = cues.lastOrNull { it.startMs <= pos }?.takeIf { pos <= it.endMs }
        currentXRTCue = xrtCues.lastOrNull { it.startMs <= pos }?.takeIf { pos <= it.endMs }

        // The flag is consumed even when cancelled, so an auto-next fires at most once.
        if (pendingAutoNext) {
            pendingAutoNext = false
            if (!endingCancelled && nextEpisode != null) { playNext(app); return }
        }
        val now = System.currentTimeMillis()
        // The countdown holds while playback is paused.
        if (!playing && lastUpdateMs > 0) endingCountdownStart += now - lastUpdateMs
        lastUpdateMs = now
        if (showEndingCountdown && !endingCancelled && nextEpisode != null) {
            // Remaining time is 10000 minus the time since the start: 6200 ms after 3.8 s of play.
            // Paused frames push the start forward, so paused time is not counted.
            endingCountdownMs = NEXT_EP_COUNTDOWN_MS - (now - endingCountdownStart)
            if (endingCountdownMs <= 0) { playNext(app); return }
        }

        // Touches are handled before actions.
        for (t in touches) onTouch(t)
        // Any action switches to gamepad handling and shows the controls for 4 s.
        if (actions.isNotEmpty()) { gamepad = true; controlsUntil = System.currentTimeMillis() + 4000 }
        val focused = app.focusManager.focusedId
        for (a in actions) {
            // In the editor, CardEditor gets every action first. A BACK it does not take closes
            // the editor, and any other action it does not take is dropped.
            if (mode == Mode.EDITOR) {
                val ce = cardEditor
                if (ce != null && ce.handleAction(a, focused)) continue
                if (a == Action.BACK) { closeEditor(); continue }
                continue
            }
            when (a) {
                // BACK closes one layer at a time: settings, then the card, then an active
                // countdown. Only after that does it save progress and leave the player.
                Action.BACK -> when {
                    mode == Mode.SETTINGS -> mode = Mode.PLAYING
                    mode == Mode.CARD -> closeCard()
                    showEndingCountdown && !endingCancelled && nextEpisode != null -> endingCancelled = true
                    else -> { saveProgress(); app.goBack(); return }
                }
                Action.PLAY_PAUSE -> togglePlay()
                // SELECT toggles play only when nothing has focus, so a focused button gets it
                // instead.
                Action.SELECT -> if (focused == null) togglePlay()
                Action.REWIND -> seekBy(-10_000)
                Action.FORWARD -> seekBy(10_000)
                Action.PREV_CUE -> prevCue()
                Action.NEXT_CUE -> nextCue()
                Action.MENU -> if (mode == Mode.SETTINGS) mode = Mode.PLAYING else openSettings()
                Action.EDIT -> openEditor()
                Action.MINE -> if (mode == Mode.CARD) mine()
                // Left and right move by 5 s on the focused seek bar, otherwise step the focused
                // settings row; with no matching row, nothing happens.
                Action.LEFT, Action.RIGHT -> {
                    val d = if (a == Action.LEFT) -1 else 1
                    if (focused == "pl_seek") seekBy(d * 5_000L)
                    else settingsRows.firstOrNull { it.id == focused }?.adjust?.invoke(d)
                }
                else -> {}
            }
        }
    }

    /** Cues tapped from the embedded track since the last frame join the subtitle list. */
    private fun takeTapped() {
        val t = tap ?: return
        // The copy is made only when the list has grown, so an unchanged tap costs one size check
        // under the lock each frame.
        val all = synchronized(tapped) { if (tapped.size == tappedSeen) return; tappedSeen = tapped.size; tapped.toList() }
        // The whole tapped set is retimed into a new list each time, replacing any cues from the
        // subtitle thread.
        cues = EmbeddedSubs.timed(all).map { SrtParser.Cue(it.startMs, it.endMs, it.text) }
        if (t.complete) Diag.crumb("subs", "tapped ${cues.size} cues")
    }

    private fun onTouch(t: Touch) {
        gamepad = false
        // A touch keeps shown controls up; the picture's tap (run before this) decides whether they show.
        if (!playing || System.currentTimeMillis() < controlsUntil || isDraggingSeekbar) controlsUntil = System.currentTimeMillis() + 4000
        // Bar x, y, width and height from the last draw.
        val (sx, sy, sw, sh) = seekRect.let { listOf(it[0], it[1], it[2], it[3]) }
        // Accepts y from one bar height above the bar's top to one bar height below its bottom: a
        // 40 px bar at y 1000 accepts 960 to 1080. A width of 0 means the bar has not been drawn.
        val onBar = sw > 0 && t.x in sx..(sx + sw) && t.y in (sy - sh)..(sy + 2 * sh)
        when (t.action) {
            // A down on the bar starts a drag, except in the editor. Moves update only the local
            // position, and the player is sought once, on up or cancel.
            MotionEvent.ACTION_DOWN -> if (onBar && mode != Mode.EDITOR) { isDraggingSeekbar = true; positionMs = barMs(t.x) }
            MotionEvent.ACTION_MOVE -> if (isDraggingSeekbar) positionMs = barMs(t.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDraggingSeekbar) {
                isDraggingSeekbar = false
                val ms = barMs(t.x); positionMs = ms
                onMain { it.seekTo(ms) }
            }
        }
    }

    /**
     * Maps an x on the bar to a time clamped to 0 and the duration. For a bar at x 100, 800 wide,
     * and a duration of 1200000 ms, x 500 gives 600000. The width and duration are held at 1 or
     * more to avoid dividing by zero.
     */
    private fun barMs(x: Float): Long {
        val d = durationMs.coerceAtLeast(1)
        return ((x - seekRect[0]) / seekRect[2].coerceAtLeast(1f) * d).toLong().coerceIn(0L, d)
    }

    /**
     * playing flips at once for the UI, while the player itself toggles by its own playWhenReady
     * on the main thread; externalPause is cleared.
     */
    private fun togglePlay() {
        onMain { if (it.playWhenReady) it.pause() else it.play() }
        playing = !playing
        externalPause = false
    }

    /**
     * Clamped at 0 and, once the duration is known, at the end: a 10 s rewind from 4 s goes to 0.
     */
    private fun seekBy(delta: Long) {
        val d = durationMs
        val to = (positionMs + delta).coerceAtLeast(0L).let { if (d > 0) it.coerceAtMost(d) else it }
        positionMs = to
        onMain { it.seekTo(to) }
    }

    private fun seekTo(ms: Long) { positionMs = ms; onMain { it.seekTo(ms) } }

    /** To the start of the line before; within its first second a line restarts itself. */
    private fun prevCue() {
        val pos = positionMs
        val i = cues.indexOfLast { it.startMs <= pos }
        if (i < 0) return
        // More than a second into line i restarts it; otherwise it goes to line i-1. At 13.5 s in
        // a line starting at 12.0 s it goes back to 12.0 s; at 12.4 s it goes to the previous
        // line's start. The first line always restarts itself.
        seekTo(cues[if (pos - cues[i].startMs > 1000 || i == 0) i else i - 1].startMs)
    }

    /**
     * The 50 ms margin skips a line starting right at the position, so a repeated press moves past
     * the line just sought to.
     */
    private fun nextCue() {
        val pos = positionMs
        cues.firstOrNull { it.startMs > pos + 50 }?.let { seekTo(it.startMs) }
    }

    // ── overlays ──────────────────────────────────────────────────────

    private fun openSettings() { buildSettingsRows(); mode = Mode.SETTINGS; appRef?.focusManager?.focusOn(settingsRows.firstOrNull()?.id) }

    /** Rebuilds the settings overlay rows from the current values. */
    fun buildSettingsRows() {
        // Called again after every change, so the labels always show the current values.
        val app = appRef
        val rows = ArrayList<Row>()
        val speeds = PlayerPrefs.SPEEDS
        fun speedStep(d: Int) {
            // speedStep starts from the first listed speed at or above the current one, or the
            // last speed if none is, and wraps around. A stored 1.1 steps +1 from 1.25 to 1.5, and
            // a +1 from 2× goes to 0.5×.
            val i = speeds.indexOfFirst { it >= playbackSpeed }.let { if (it < 0) speeds.size - 1 else it }
            playbackSpeed = speeds[(i + d + speeds.size) % speeds.size]
            // While condensed, only the stored speed changes, and the player keeps its rate.
            if (!condensedMode) { val s = playbackSpeed; onMain { it.playbackParameters = PlaybackParameters(s) } }
            buildSettingsRows()
        }
        // Two decimals with trailing zeros removed: 1.25 shows "×1.25", 1.5 shows "×1.5", 1 shows
        // "×1". Selecting the row steps the speed up by one.
        rows += Row("ps_speed", "Speed", "×" + "%.2f".format(playbackSpeed).trimEnd('0').trimEnd('.'), ::speedStep) { speedStep(1) }
        rows += Row("ps_condensed", "Condensed", if (condensedMode) "on" else "off", null) {
            condensedMode = !condensedMode; buildSettingsRows()
        }
        // The Audio row appears only for two or more groups. Its label is the first format's
        // label, else its language, else a number counting from 1. Stepping overrides the choice
        // with track 0 of the picked group.
        if (audioGroups.size > 1) {
            val g = audioGroups.getOrNull(audioIdx)
            val f = g?.getTrackFormat(0)
            fun audioStep(d: Int) {
                audioIdx = (audioIdx + d + audioGroups.size) % audioGroups.size
                val pick = audioGroups[audioIdx].mediaTrackGroup
                onMain { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setOverrideForType(TrackSelectionOverride(pick, 0)).build() }
                buildSettingsRows()
            }
            rows += Row("ps_audio", "Audio", f?.label ?: f?.language ?: "${audioIdx + 1}", ::audioStep) { audioStep(1) }
        }
        fun size(d: Int) { prefs = prefs.copy(subSize = (prefs.subSize + 2 * d).coerceIn(PlayerPrefs.SIZE_MIN, PlayerPrefs.SIZE_MAX)); buildSettingsRows() }
        fun spacing(d: Int) { deltaSpacing = (deltaSpacing + d).coerceIn(PlayerPrefs.SPACING_MIN, PlayerPrefs.SPACING_MAX); buildSettingsRows() }
        // Select raises the size by 2; at the maximum it calls size(-100), which clamps to the
        // minimum, so repeated taps cycle 14, 16, …, 48, 14. Spacing cycles the same way and shows
        // its sign, e.g. "+3".
        rows += Row("ps_size", "Subtitle size", prefs.subSize.toString(), ::size) { size(if (prefs.subSize >= PlayerPrefs.SIZE_MAX) -100 else 1) }
        rows += Row("ps_spacing", "Spacing", "%+.0f".format(deltaSpacing), ::spacing) { spacing(if (deltaSpacing >= PlayerPrefs.SPACING_MAX) -100 else 1) }
        rows += Row("ps_furigana", "Furigana", if (prefs.furigana) "on" else "off", null) { prefs = prefs.copy(furigana = !prefs.furigana); buildSettingsRows() }
        val orient = listOf("Auto", "Portrait", "Landscape")
        // The stored value indexes the label list and cycles modulo 3; a value outside the list
        // shows Auto. Each change is applied to the orientation controller at once.
        rows += Row("ps_orient", "Orientation", orient.getOrElse(prefs.orientation) { "Auto" }, null) {
            prefs = prefs.copy(orientation = (prefs.orientation + 1) % 3)
            app?.orientation?.setPolicy(prefs.orientation)
            buildSettingsRows()
        }
        // Download rows appear only for items not in the local library: "done" offers a delete,
        // "none" a download, and any other state shows progress.
        if (!Library.isLocal(page.item.id)) {
            val st = Offline.state(page.episode.hash)
            rows += Row("ps_download", "This episode", when (st) { "done" -> "Delete download"; "none" -> "Download"; else -> "Downloading…" }, null,
                SettingsDownloadToggle(page.episode.hash, this))
            val api = app?.api
            // Whole-season download is offered only for a series while signed in.
            if (!page.item.isMovie && api != null) rows += Row("ps_season", "This season", "Download all", null) {
                thread(name = "player-season-dl") { SeasonEnqueue(api, this)() }
            }
        }
        settingsRows = rows
    }

    // ── word card ─────────────────────────────────────────────────────

    /** The words of the line with their [start, end) in its text. */
    private fun spansOf(cue: SrtParser.Cue): List<Pair<OrosApi.XRTWord, Pair<Int, Int>>> {
        // Matches the reading-layer line with the same start, else the first one inside the line's
        // range; with neither, there are no spans.
        val xc = xrtCues.firstOrNull { it.startMs == cue.startMs } ?: xrtCues.firstOrNull(XrtCueInRange(cue.startMs, cue.endMs)) ?: return emptyList()
        val out = ArrayList<Pair<OrosApi.XRTWord, Pair<Int, Int>>>()
        var at = 0
        // Words are searched left to right from the end of the previous match, so a repeated
        // surface maps to successive places; a word not found after that point is skipped. In
        // "ねこ、ねこ" the two ねこ words get [0,2) and [3,5).
        for (w in XrtCueWords(xc)) {
            if (w.surface.isEmpty()) continue
            val i = cue.text.indexOf(w.surface, at)
            if (i < 0) continue
            out += w to (i to i + w.surface.length)
            at = i + w.surface.length
        }
        return out
    }

    /**
     * A valid dictIdx builds the entry from the reading layer's dictionary; otherwise the entry
     * holds only the word's own surface, reading, inflection and furigana.
     */
    private fun openCard(cue: SrtParser.Cue, w: OrosApi.XRTWord) {
        val app = appRef ?: return
        val dict = xrtDict
        val e = if (w.dictIdx >= 0 && dict != null && w.dictIdx < dict.size) DictCard.entryFor(dict[w.dictIdx], w.surface, w.inflection, w.furigana)
                else DictCard.Entry(w.surface, w.reading, emptyList(), "", false, w.inflection, w.furigana, w.surface)
        // Playback pauses under the card, and resumes on close only if it was playing before.
        if (mode == Mode.PLAYING) resumeAfterCard = playing
        onMain { it.pause() }
        card = e; cardWord = w; cardCue = cue
        mode = Mode.CARD
        ai.clear(); mineState = 0; flagState = 0
        // The Anki state reads 1 (checking) until the lookup thread writes its result.
        ankiCheckResult = 1
        thread(name = "player-anki-check") { AnkiCheckAction(app.anki, this, e.term, app.ankiDeckName)() }
    }

    private fun closeCard() {
        card = null; cardWord = null; cardCue = null
        ai.clear()
        mode = Mode.PLAYING
        if (resumeAfterCard) onMain { it.play() }
        resumeAfterCard = false
    }

    /**
     * Index of the last line that starts at or before pos, or 0 before the first line.
     */
    private fun cueIndexAt(pos: Long): Int = cues.indexOfLast { it.startMs <= pos }.coerceAtLeast(0)

    /** A card of the line at its default span, frame at its middle. */
    private fun specFor(cue: SrtParser.Cue): CardSpec {
        val e = card
        // Furigana is built from every reading-layer line inside the range and joined with spaces;
        // lines with empty furigana are left out.
        val furi = xrtCues.filter(XrtCueInRange(cue.startMs, cue.endMs)).map { ReadingUtils.buildFuriganaSentence(XrtCueWords(it).toList()) }
            .filter { it.isNotEmpty() }.joinToString(" ")
        // The span pads the line by the stored lead and tail, clipped at 0: a line from 1000 to
        // 3000 with 250/250 gives 750 to 3250, and the frame is the midpoint, 2000.
        return CardSpec(
            expression = e?.term ?: "", reading = e?.let { ReadingUtils.buildFuriganaReading(it.term, it.furigana).ifEmpty { it.reading } } ?: "",
            sentence = CueAroundText(cue).toString(), furigana = furi,
            startMs = (cue.startMs - prefs.cardLeadMs).coerceAtLeast(0), endMs = cue.endMs + prefs.cardTailMs,
            frame = (cue.startMs + cue.endMs) / 2, meaning = e?.meanings?.joinToString("; ") ?: "",
            source = sourceLabel(), jlpt = e?.jlpt ?: "")
    }

    /**
     * A series episode reads e.g. "Title S1E3".
     */
    private fun sourceLabel(): String = if (page.item.isMovie) page.item.title()
        else "${page.item.title()} S${page.episode.season}E${page.episode.episode}"

    /**
     * Ignored while a mine is in progress or any card is being created; createCard's thread turns
     * mineState 1 into 2 or 3.
     */
    private fun mine() {
        val cue = cardCue ?: return
        if (mineState == 1 || creating) return
        mineState = 1
        createCard(specFor(cue))
    }

    /**
     * Edits the line the word card came from while it is still in the list, else the line at the
     * current position.
     */
    private fun openEditor() {
        if (cues.isEmpty()) { Diag.toast("No subtitles for a card"); return }
        val idx = (cardCue?.let { cues.indexOf(it) }?.takeIf { it >= 0 }) ?: cueIndexAt(positionMs)
        val cue = cues[idx]
        if (mode == Mode.PLAYING) resumeAfterCard = playing
        onMain { it.pause() }
        val base = specFor(cue)
        // The editor gets the whole list and the index, the default spec, the picked word and the
        // pads, and calls back through host.
        cardEditor = CardEditor(cues, idx, xrtCues, base, cardWord?.surface ?: "", prefs.cardLeadMs, prefs.cardTailMs, host)
        createStatus = null
        mode = Mode.EDITOR
        appRef?.focusManager?.focusOn("ce_create")
    }

    /**
     * Goes back to the word card when one is open, keeping resumeAfterCard for that card's close;
     * otherwise it resumes play if playback was running before.
     */
    private fun closeEditor() {
        previewEndMs = 0L; previewing = false
        cardEditor = null
        mode = if (card != null) Mode.CARD else Mode.PLAYING
        if (mode == Mode.PLAYING && resumeAfterCard) { onMain { it.play() }; resumeAfterCard = false }
    }

    private fun explain() {
        val app = appRef ?: return
        ai.toggle(app) {
            val cue = cardCue ?: return@toggle null
            val i = cues.indexOf(cue)
            val around = (max(0, i - 3) until min(cues.size, i + 4)).filter { it != i }.joinToString(" ") { CueAroundText(cues[it]) }
            CardAi.Ask(sentence = CueAroundText(cue).toString(), context = around, word = card?.term,
                source = Ai.Source.VIDEO, title = page.item.title(), synopsis = page.item.synopsis())
        }
    }

    /** Reports the card's word as wrongly analysed, with the line it came from. */
    private fun flag() {
        // Once an AI answer is shown, the flag button reports that answer instead.
        if (ai.answerShown) { appRef?.let { ai.report(it) }; return }
        val api = appRef?.api ?: run { Diag.toast("No server to report to"); return }
        val e = card ?: return
        val w = cardWord ?: return
        val cue = cardCue ?: return
        // A report already in flight blocks another.
        if (flagState == 1) return
        flagState = 1
        val payload = JSONObject().apply {
            put("app_version", BuildConfig.VERSION_NAME); put("engine_version", xrtVersion)
            put("item_id", page.item.id); put("season", page.episode.season); put("episode", page.episode.episode)
            put("cue_start_ms", cue.startMs); put("cue_text", cue.text)
            put("surface", w.surface); put("base", e.term); put("reading", w.reading); put("inflection", w.inflection)
            put("jlpt", e.jlpt); put("from_series", e.series); put("meanings", JSONArray(e.meanings))
            // Sends every word the reading layer found in the line, not just the picked one.
            put("words", JSONArray(spansOf(cue).map { (x, _) -> JSONObject().put("surface", x.surface).put("reading", x.reading).put("inflection", x.inflection) }))
        }
        thread(name = "player-flag") {
            // Ends at 2 when the server accepts the report, or 3 on a refusal or an error.
            flagState = try { if (api.reportEngineFlag(payload)) 2 else 3 } catch (ex: Exception) { Diag.report("player:flag", ex); 3 }
        }
    }

    // ── card creation ─────────────────────────────────────────────────

    private fun createCard(spec: CardSpec) {
        // Only one card is made at a time; the work runs on its own thread because makeCard blocks
        // while waiting for the frame capture.
        val app = appRef ?: return
        if (creating) return
        creating = true; createStatus = null
        thread(name = "player-card") {
            val ok = try { makeCard(app, spec) } catch (e: Exception) { Diag.report("player:card", e); false }
            creating = false
            // "!" marks a failure, and null marks a success or a new attempt.
            createStatus = if (ok) null else "!"
            if (mineState == 1) mineState = if (ok) 2 else 3
            if (ok) {
                // Success closes an open editor on the main thread.
                app.onMainThread?.invoke(Runnable { if (cardEditor != null) closeEditor() }) ?: run { if (cardEditor != null) closeEditor() }
            }
        }
    }

    private fun makeCard(app: App, spec: CardSpec): Boolean {
        if (!app.anki.isAvailable()) { Diag.toast("AnkiDroid is not installed"); return false }
        if (!app.anki.hasPermission()) {
            // Asked on the main thread; this attempt fails and the next one runs after the grant.
            app.onMainThread?.invoke(Runnable { (app.context as? android.app.Activity)?.let { app.anki.requestPermission(it) } })
            return false
        }
        // One timestamp names both files, so a card's screenshot and audio match.
        val dir = File(app.context.cacheDir, "cards").apply { mkdirs() }
        val stamp = System.currentTimeMillis()
        // Media for the screenshot fallback and the audio cut: the library file, then the
        // download, then the signed-in stream. With none of these there is no audio, and only the
        // GL capture can give a picture.
        val media = LocalMedia.cardMedia(page.episode.hash) ?: Offline.cardMedia(page.episode.hash) ?: app.api?.let { api ->
            val url = api.streamUrl(page.episode.hash); val hdr = api.authHeaders()
            Offline.CardMedia({ setDataSource(url, hdr) }, { setDataSource(url, hdr) }, page.episode.filename)
        }
        // Screenshot: the frame on screen at spec.frame, read back on the GL thread.
        onMain { it.pause(); it.seekTo(spec.frame) }
        // draw fills ref on the GL thread. After up to 1.5 s the request is withdrawn, and a
        // missing capture falls back to a retriever frame at the same time.
        val ref = AtomicReference<ByteArray?>()
        val latch = CountDownLatch(1)
        captureRequest = FrameCaptureCallback(ref, latch)
        latch.await(1500, TimeUnit.MILLISECONDS)
        captureRequest = null
        val jpeg = ref.get() ?: media?.let { retrieverFrame(it, spec.frame) }
        val shot = jpeg?.let { File(dir, "shot_$stamp.jpg").apply { writeBytes(it) } }
        val audio = media?.let { cutAudio(it, spec.startMs, spec.endMs, File(dir, "audio_$stamp")) }
        // An empty expression falls back to the sentence.
        val data = AnkiHelper.CardData(
            expression = spec.expression.ifEmpty { spec.sentence }, reading = spec.reading, meaning = spec.meaning,
            sentence = spec.sentence, source = spec.source, screenshotFile = shot, audioFile = audio,
            sentenceFurigana = spec.furigana, jlpt = spec.jlpt)
        // Duplicate counts as success, so the editor still closes and mineState becomes 2.
        return when (val r = app.anki.addCard(data, app.ankiDeckName)) {
            is AnkiHelper.Result.Success -> { Diag.toast("Card added"); true }
            is AnkiHelper.Result.Duplicate -> { Diag.toast("Already in Anki"); true }
            else -> { Diag.toast("Card failed: $r"); false }
        }
    }

    /**
     * The time is converted to microseconds, and OPTION_CLOSEST asks for the frame nearest that
     * time rather than the nearest sync frame. Any error is reported and gives null.
     */
    private fun retrieverFrame(m: Offline.CardMedia, ms: Long): ByteArray? = try {
        val r = MediaMetadataRetriever()
        try {
            m.openRetriever(r)
            r.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST)?.let { jpeg(it) }
        } finally { r.release() }
    } catch (e: Exception) { Diag.report("player:frame", e); null }

    /**
     * JPEG at quality 85.
     */
    private fun jpeg(b: Bitmap): ByteArray = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()

    /** Copies the first audio track's samples in [startMs, endMs] into a file, without re-encoding. */
    private fun cutAudio(m: Offline.CardMedia, startMs: Long, endMs: Long, base: File): File? {
        val ex = MediaExtractor()
        var mux: MediaMuxer? = null
        try {
            m.openExtractor(ex)
            // Only the first track whose mime starts with audio/ is used; with none, there is no
            // clip.
            val ti = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true } ?: return null
            val fmt = ex.getTrackFormat(ti)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return null
            // AAC goes into MPEG-4 and Opus or Vorbis into WebM, without decoding; any other codec
            // gives no clip.
            val (ext, kind) = when (mime) {
                MediaFormat.MIMETYPE_AUDIO_AAC -> "m4a" to MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                MediaFormat.MIMETYPE_AUDIO_OPUS, MediaFormat.MIMETYPE_AUDIO_VORBIS -> "webm" to MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                else -> return null
            }
            val out = File(base.path + "." + ext)
            ex.selectTrack(ti)
            // Reading starts at the sync sample at or before startMs, so the clip may begin
            // slightly early. Timestamps are shifted to start at 0, and earlier samples are
            // clamped to 0.
            ex.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val mx = MediaMuxer(out.path, kind); mux = mx
            val track = mx.addTrack(fmt); mx.start()
            // A 256 KiB buffer, reused for one sample at a time.
            val buf = ByteBuffer.allocate(256 * 1024).order(ByteOrder.nativeOrder())
            val info = MediaCodec.BufferInfo()
            while (true) {
                val n = ex.readSampleData(buf, 0)
                // Stops at the end of the stream or at the first sample past endMs: for 750 to
                // 3250 it keeps samples timed up to 3250000 µs.
                if (n < 0 || ex.sampleTime > endMs * 1000) break
                // Every sample is written with the key-frame flag.
                info.set(0, n, (ex.sampleTime - startMs * 1000).coerceAtLeast(0), MediaCodec.BUFFER_FLAG_KEY_FRAME)
                mx.writeSampleData(track, buf, info)
                ex.advance()
            }
            mx.stop()
            return out
        } catch (e: Exception) {
            Diag.report("player:audio", e); return null
        } finally {
            // The muxer is released even after a failure, and its own release error is ignored;
            // the extractor is always released.
            try { mux?.release() } catch (e: Exception) {}
            ex.release()
        }
    }

    /** GL thread: reads the blitted video frame back as a JPEG. */
    private fun captureFrame(app: App): ByteArray? {
        val vs = app.videoSurface
        val vb = app.videoBlit
        val w = vb.quadW.toInt(); val h = vb.quadH.toInt()
        // Nothing is read before the video texture exists and the quad has a size.
        if (vs.rgbTextureId == 0 || w <= 0 || h <= 0) return null
        val fbo = IntArray(1)
        GLES30.glGenFramebuffers(1, fbo, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0])
        // The video texture becomes the colour attachment of a temporary framebuffer so
        // glReadPixels can read it; the quad's origin and size select the region. The framebuffer
        // is unbound and deleted right after.
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, vs.rgbTextureId, 0)
        val px = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        GLES30.glReadPixels(vb.quadX.toInt(), vb.quadY.toInt(), w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, px)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glDeleteFramebuffers(1, fbo, 0)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        px.rewind(); bmp.copyPixelsFromBuffer(px)
        return jpeg(bmp).also { bmp.recycle() }
    }

    // ── draw ──────────────────────────────────────────────────────────

    private fun clock(ms: Long): String {
        // 125000 shows "2:05" and 3725000 shows "1:02:05"; negative times show "0:00".
        val s = ms.coerceAtLeast(0) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    override fun draw(app: App, rc: RC) {
        eink = rc.eink
        // A pending capture is answered at the start of the frame, on the GL thread, with null if
        // anything throws.
        captureRequest?.let { cb -> captureRequest = null; cb(try { captureFrame(app) } catch (e: Exception) { null }) }
        val portrait = rc.h > rc.w
        val vb = app.videoBlit
        // The blitter gets the video size each frame; portrait places the picture at the top.
        vb.videoWidth = videoWidth; vb.videoHeight = videoHeight; vb.topAlign = portrait
        // Tapping the picture shows or hides the controls.
        rc.tappable(0f, 0f, rc.w, rc.h, Layer.CONTENT) {
            // During play, a tap hides controls that are showing; otherwise it shows them for 4 s.
            controlsUntil = if (System.currentTimeMillis() < controlsUntil && playing) 0L else System.currentTimeMillis() + 4000
        }
        // In portrait the picture's bottom is width × videoHeight / videoWidth: a width of 1080
        // with 1920×1080 video gives 607.5.
        val videoBottom = if (portrait && videoWidth > 0) rc.w * videoHeight / videoWidth else rc.h
        val controls = mode == Mode.PLAYING && (!playing || System.currentTimeMillis() < controlsUntil || isDraggingSeekbar)
        val barH = rc.dp(64f)
        // In portrait, subtitles end 144 dp below the picture. In landscape they sit above the bar
        // while the controls show, and 16 dp above the edge otherwise.
        val subBottom = if (portrait && videoWidth > 0) videoBottom + rc.dp(24f) + rc.dp(120f) else rc.h - (if (controls) barH else 0f) - rc.dp(16f)
        // Subtitles draw first, so the controls, banners and overlays draw over them; the returned
        // top bounds the word card.
        val subTop = drawSubtitles(rc, subBottom, portrait)

        if (controls) drawControls(app, rc, portrait, barH)
        playerError?.let { msg ->
            val s = rc.sp(14); val tw = rc.measureText(msg, s) + rc.dp(24f)
            rc.solid((rc.w - tw) / 2f, rc.dp(16f), tw, rc.dp(32f), rc.shadeR, rc.shadeG, rc.shadeB, rc.shadeA)
            rc.text(msg, (rc.w - tw) / 2f + rc.dp(12f), rc.textMidY(rc.dp(16f), rc.dp(32f), s), s, rc.badR, rc.badG, rc.badB)
        }
        if (showSkipIntro && mode == Mode.PLAYING) {
            val bw = rc.dp(120f); val bx = rc.w - bw - rc.dp(20f); val by = rc.h - barH - rc.dp(56f)
            button(rc, "pl_skip", bx, by, bw, rc.dp(40f), "Skip intro") { seekTo(openingMs) }
        }
        if (showEndingCountdown && !endingCancelled && nextEpisode != null && mode == Mode.PLAYING) {
            val bw = rc.dp(240f); val bx = rc.w - bw - rc.dp(20f); val by = rc.dp(64f)
            rc.solid(bx, by, bw, rc.dp(92f), rc.panelR, rc.panelG, rc.panelB, 0.92f)
            // Seconds round up: 6200 ms shows 7 s, and 0 or less shows 0.
            val secs = ((endingCountdownMs + 999) / 1000).coerceAtLeast(0)
            rc.text("Next episode in $secs s", bx + rc.dp(12f), by + rc.dp(10f) + rc.textAscent(rc.sp(14)), rc.sp(14), rc.textR, rc.textG, rc.textB)
            button(rc, "pl_next", bx + rc.dp(12f), by + rc.dp(44f), rc.dp(100f), rc.dp(36f), "Play now") { appRef?.let { playNext(it) } }
            button(rc, "pl_next_cancel", bx + rc.dp(124f), by + rc.dp(44f), rc.dp(100f), rc.dp(36f), "Cancel") { endingCancelled = true }
        }
        when (mode) {
            Mode.SETTINGS -> drawSettings(rc)
            Mode.CARD -> card?.let { drawCard(app, rc, it, subTop) }
            Mode.EDITOR -> cardEditor?.draw(rc, app.focusManager.focusedId)
            else -> {}
        }
    }

    /** Draws the current line bottom-up from [bottom]; returns its top. Word spans become tap targets. */
    private fun drawSubtitles(rc: RC, bottom: Float, portrait: Boolean): Float {
        val cue = currentCue ?: return bottom
        val size = rc.sp(prefs.subSize)
        val atlas = rc.sdfAtlas
        // With an SDF atlas, glyph widths scale by size / 32 and spacing by density; otherwise the
        // text renderer measures them.
        val charW: (Char) -> Float = if (atlas != null) SdfCueLayoutLineWidth(atlas, size / 32f, deltaSpacing * rc.density) else CueLayoutLineWidth(rc, size, this)
        val spans = spansOf(cue)
        val maxW = rc.w - rc.dp(48f)
        // The wrapper gets the word span ranges along with the text and the width limit.
        val lines = CueWrap.buildDisplayLines(cue.text, true, maxW, spans.map { it.second }, charW)
        val furi = prefs.furigana && spans.any { it.first.furigana.isNotEmpty() }
        // Line height is 1.6 × text height with furigana and 1.2 × without: a height of 24 gives
        // 38.4 or 28.8.
        val lineH = rc.textHeight(size).coerceAtLeast(size.toFloat()) * (if (furi) 1.6f else 1.2f)
        // Lines are stacked upwards so the last line ends at bottom.
        var y = bottom - lineH * lines.size
        val top = y
        // The backing band is clear in portrait, where the text sits below the picture.
        rc.solid(0f, top - rc.dp(6f), rc.w, bottom - top + rc.dp(12f), rc.shadeR, rc.shadeG, rc.shadeB, if (portrait) 0f else 0.35f)
        for (ln in lines) {
            val widths = ln.text.map(charW)
            var x = (rc.w - widths.sum()) / 2f
            val base = y + lineH - rc.dp(4f)
            val xs = FloatArray(ln.text.length + 1)
            for (i in ln.text.indices) {
                xs[i] = x
                val abs = ln.start + i
                // The picked word is highlighted by identity, and only on the line the card came
                // from.
                val picked = cardCue == cue && spans.any { (w, r) -> w === cardWord && abs >= r.first && abs < r.second }
                if (picked) rc.solid(x, y, widths[i], lineH, rc.accentR, rc.accentG, rc.accentB, rc.selectA + 0.15f)
                rc.text(ln.text[i].toString(), x, base, size, rc.textR, rc.textG, rc.textB)
                x += widths[i]
            }
            xs[ln.text.length] = x
            // Spans not wholly on this line are skipped; the rest become tap targets on layer 5
            // that open the card.
            for ((w, r) in spans) {
                val a = r.first - ln.start; val b = r.second - ln.start
                if (a < 0 || b > ln.text.length || a >= b) continue
                rc.tappable(xs[a], y, xs[b] - xs[a], lineH, 5) { openCard(cue, w) }
                if (furi) for (f in w.furigana) {
                    // Readings cover charIdx to charIdx + charCount of the word, clamped inside
                    // it, and are drawn centred above it at half size.
                    val fa = (a + f.charIdx).coerceIn(a, b); val fb = (fa + f.charCount).coerceIn(fa, b)
                    val fs = (size * 0.5f).toInt().coerceAtLeast(1)
                    val fw = rc.measureText(f.reading, fs)
                    rc.text(f.reading, (xs[fa] + xs[fb] - fw) / 2f, base - rc.textHeight(size) * 0.95f, fs, rc.furiR, rc.furiG, rc.furiB)
                }
            }
            y += lineH
        }
        return top
    }

    private fun drawControls(app: App, rc: RC, portrait: Boolean, barH: Float) {
        val pad = rc.dp(16f)
        val y = rc.h - barH
        rc.solid(0f, y, rc.w, barH, rc.shadeR, rc.shadeG, rc.shadeB, rc.shadeA)
        val bh = rc.dp(40f); val by = y + (barH - bh) / 2f
        // Back sits at the top-left, apart from the bar, and saves progress before leaving.
        button(rc, "pl_back", pad, rc.dp(16f), rc.dp(44f), rc.dp(40f), "<") { saveProgress(); app.goBack() }
        button(rc, "pl_play", pad, by, rc.dp(48f), bh, if (playing) "❚❚" else "▶") { togglePlay() }
        val setW = rc.dp(48f)
        button(rc, "pl_settings", rc.w - pad - setW, by, setW, bh, "⚙") { openSettings() }
        val ts = rc.sp(12)
        val label = clock(positionMs) + " / " + clock(durationMs)
        val lw = rc.measureText("00:00:00 / 00:00:00", ts)
        // The seek bar takes what is left between play and settings, after room for the widest
        // time label, "00:00:00 / 00:00:00".
        val sx = pad + rc.dp(60f); val sw = rc.w - sx - pad - setW - rc.dp(12f) - lw - rc.dp(12f)
        // Recorded for onTouch's hit test and barMs.
        seekRect = floatArrayOf(sx, by, sw, bh)
        val focused = rc.focusable("pl_seek", sx, by, sw, bh, Layer.CONTENT, false, false,
            if (portrait) PortraitSeekFocused else DrawControlsSeekFocused) { togglePlay() }
        rc.tappable(sx, by, sw, bh) {}   // a touch on the bar only seeks (onTouch); SELECT on the focused bar still toggles
        val t = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        val mid = by + bh / 2f
        rc.solid(sx, mid - rc.dp(2f), sw, rc.dp(4f), rc.dimR, rc.dimG, rc.dimB, 0.5f)
        rc.solid(sx, mid - rc.dp(2f), sw * t, rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
        // The knob grows while focused or dragged.
        val k = rc.dp(if (focused || isDraggingSeekbar) 16f else 12f)
        rc.solid(sx + sw * t - k / 2f, mid - k / 2f, k, k, rc.textR, rc.textG, rc.textB)
        rc.text(label, sx + sw + rc.dp(12f), rc.textMidY(by, bh, ts), ts, rc.textR, rc.textG, rc.textB)
        // The spinner's angle comes from the wall clock, so it turns even when nothing else
        // changes.
        if (isBuffering) rc.spinner(rc.w / 2f, rc.h / 2f, (System.currentTimeMillis() % 100_000) / 1000f)
    }

    private fun drawSettings(rc: RC) {
        val w = min(rc.w - rc.dp(32f), rc.dp(420f)); val rowH = rc.dp(44f)
        val h = rowH * settingsRows.size + rc.dp(16f)
        val x = (rc.w - w) / 2f; var y = ((rc.h - h) / 2f).coerceAtLeast(rc.dp(8f))
        // Layer 8 closes the panel on a tap outside it; layer 9 swallows taps on the panel itself.
        rc.tappable(0f, 0f, rc.w, rc.h, 8) { mode = Mode.PLAYING }
        rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB, 0.96f)
        rc.tappable(x, y, w, h, 9) {}
        y += rc.dp(8f)
        val s = rc.sp(15)
        for (r in settingsRows) {
            // Horizontal keys reach a row only when it has adjust; select or tap runs its action.
            val f = rc.focusable(r.id, x + rc.dp(8f), y, w - rc.dp(16f), rowH - rc.dp(4f), Layer.CHROME, false, false,
                if (r.adjust != null) DrawControlsHorizontal else { _ -> false }, r.action)
            if (f) rc.border(x + rc.dp(8f), y, w - rc.dp(16f), rowH - rc.dp(4f), rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text(r.label, x + rc.dp(20f), rc.textMidY(y, rowH - rc.dp(4f), s), s, rc.textR, rc.textG, rc.textB)
            val vw = rc.measureText(r.value, s)
            rc.text(r.value, x + w - rc.dp(20f) - vw, rc.textMidY(y, rowH - rc.dp(4f), s), s, rc.dimR, rc.dimG, rc.dimB)
            y += rowH
        }
    }

    private fun drawCard(app: App, rc: RC, e: DictCard.Entry, subTop: Float) {
        // A tap anywhere the card does not take closes it.
        rc.tappable(0f, 0f, rc.w, rc.h, 1) { closeCard() }
        val pad = rc.dp(8f)
        val st = DictCard.Style(rc.sp(24), rc.sp(14), rc.eink, pad, 0.62f, 0.5f)
        // "…" while adding, "A" once added or already in Anki, "!" after a failure, "+" otherwise.
        val mineLabel = when { mineState == 1 -> "…"; mineState == 2 || ankiCheckResult == 3 -> "A"; mineState == 3 -> "!"; else -> "+" }
        val btns = DictCard.Buttons(if (ai.answerShown) ai.reportState else flagState, mineLabel,
            mineDim = ankiCheckResult == 1, mineStrong = mineState == 2 || ankiCheckResult == 3,
            edit = true, ai = ai.available(app), aiStrong = ai.text != null)
        val actions = DictCard.Actions(onFlag = { flag() }, onMine = { mine() }, onEdit = { openEditor() }, onAi = { explain() })
        // The card fits above the subtitles and within 60 % of the screen height.
        val hit = DictCard.draw(rc, e, emptyList(), 0, st, rc.dp(20f), rc.w - rc.dp(40f), min(subTop, rc.h * 0.6f),
            HitTopClamp(subTop, rc), btns, actions, ai.body(app), "pc_", true, "series")
        ai.drawn(hit)
    }

    private fun button(rc: RC, id: String, x: Float, y: Float, w: Float, h: Float, label: String, action: () -> Unit) {
        // Buttons are focusable on layer 6, and a tap or select runs action.
        val f = rc.focusable(id, x, y, w, h, 6, false, false) { action() }
        rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB, 0.85f)
        if (f) rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        val s = rc.sp(15)
        rc.text(label, x + (w - rc.measureText(label, s)) / 2f, rc.textMidY(y, h, s), s, rc.textR, rc.textG, rc.textB)
    }
}
