// Stand-in for androidx.media3.exoplayer.ExoPlayer (not served by the registries here), written for
// this project. It decodes nothing: its position runs on the clock while playing, scaled by the
// playback speed, and clamps at the duration. prepare() starts a loader thread that opens the
// media source's data source and runs its extractor chain over the whole file (tracks, duration,
// text samples); state changes reach listeners on the main looper.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.InvalidResponseCodeException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

interface ExoPlayer : Player {
    fun setMediaSource(mediaSource: MediaSource)

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build(): ExoPlayer = ClockPlayer()
    }
}

internal class ClockPlayer : ExoPlayer {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var source: ProgressiveMediaSource? = null
    @Volatile private var generation = 0
    @Volatile private var seekRequestUs = -1L

    private var state = Player.STATE_IDLE
    private var pwr = false
    private var basePos = 0L
    private var baseWall = 0L
    private var durationMs = C.TIME_UNSET
    private var formats: List<Format> = emptyList()
    private var speed = 1f

    /**
     * Stored but never applied or clamped, unlike ExoPlayer, which clamps the volume to 0..1 and
     * applies it to the audio.
     */
    override var volume = 1f
    /**
     * Setting this fires no event and reselects nothing until currentTracks is next read, unlike
     * ExoPlayer, which reselects tracks and tells listeners.
     */
    override var trackSelectionParameters: TrackSelectionParameters = TrackSelectionParameters.DEFAULT

    private fun now() = SystemClock.elapsedRealtime()
    private fun running() = pwr && state == Player.STATE_READY

    @Synchronized private fun rawPosition(): Long {
        if (!running()) return basePos
        val p = basePos + ((now() - baseWall) * speed).toLong()
        return if (durationMs != C.TIME_UNSET) p.coerceAtMost(durationMs) else p
    }

    /** Folds the elapsed time into the base before a change of speed or state. */
    @Synchronized private fun rebase() { basePos = rawPosition(); baseWall = now() }

    override val currentPosition: Long get() { checkEnd(); return rawPosition() }
    override val duration: Long @Synchronized get() = durationMs
    override val isPlaying: Boolean @Synchronized get() = running()
    override val playWhenReady: Boolean @Synchronized get() = pwr
    override val playbackState: Int @Synchronized get() = state
    /**
     * The first video format with a width counts, whether selected or not, while ExoPlayer gives
     * the format of the video actually being rendered.
     */
    override val videoFormat: Format? @Synchronized get() = formats.firstOrNull { it.width > 0 && it.sampleMimeType?.startsWith("video/") == true }
    override val currentTracks: Tracks @Synchronized get() {
        val textOff = C.TRACK_TYPE_TEXT in trackSelectionParameters.disabledTrackTypes
        // One group per format here, unlike ExoPlayer, which puts together the formats of each of
        // the media's track groups.
        val groups = formats.mapNotNull { f ->
            val type = typeOf(f) ?: return@mapNotNull null
            Tracks.Group(TrackGroup(type, f), booleanArrayOf(!(type == C.TRACK_TYPE_TEXT && textOff)))
        }
        // Only the first track of each type plays unless an override picks another.
        val chosen = HashMap<Int, Tracks.Group>()
        for (g in groups) {
            val o = trackSelectionParameters.overrides.values.firstOrNull { it.mediaTrackGroup.type == g.type }
            if (o != null) { if (o.mediaTrackGroup.getFormat(0) === g.getTrackFormat(0)) chosen[g.type] = g }
            else if (g.type !in chosen) chosen[g.type] = g
        }
        return Tracks(groups.map { g -> Tracks.Group(g.mediaTrackGroup, booleanArrayOf(chosen[g.type] === g && g.isSelected())) })
    }

    private fun typeOf(f: Format): Int? {
        val m = f.sampleMimeType ?: return null
        return when {
            m.startsWith("video/") -> C.TRACK_TYPE_VIDEO
            m.startsWith("audio/") -> C.TRACK_TYPE_AUDIO
            m.startsWith("text/") || m == "application/x-subrip" -> C.TRACK_TYPE_TEXT
            else -> null
        }
    }

    /**
     * No listener hears of the new speed here, unlike ExoPlayer.
     */
    override var playbackParameters: PlaybackParameters
        @Synchronized get() = PlaybackParameters(speed)
        set(v) { synchronized(this) { rebase(); speed = v.speed }; scheduleEnd() }

    override fun play() = setPwr(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
    override fun pause() = setPwr(false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)

    private fun setPwr(v: Boolean, reason: Int) {
        synchronized(this) { if (pwr == v) return; rebase(); pwr = v }
        emit { it.onPlayWhenReadyChanged(v, reason) }
        scheduleEnd()
    }

    override fun prepare() {
        val ms = synchronized(this) {
            // With no source set, prepare does nothing and the player stays idle, unlike
            // ExoPlayer, which goes to ENDED on an empty playlist.
            val s = source ?: return
            if (state != Player.STATE_IDLE) return
            rebase(); state = Player.STATE_BUFFERING
            s
        }
        emitState(Player.STATE_BUFFERING)
        val gen = ++generation
        seekRequestUs = -1
        Thread({ load(gen, ms) }, "stand-in-loader").apply { isDaemon = true }.start()
    }

    override fun stop() {
        generation++
        synchronized(this) { if (state == Player.STATE_IDLE) return; rebase(); state = Player.STATE_IDLE }
        emitState(Player.STATE_IDLE)
    }

    override fun seekTo(positionMs: Long) {
        val fromEnd: Boolean
        synchronized(this) {
            val d = durationMs
            basePos = positionMs.coerceAtLeast(0).let { if (d != C.TIME_UNSET) it.coerceAtMost(d) else it }
            baseWall = now()
            fromEnd = state == Player.STATE_ENDED && (d == C.TIME_UNSET || basePos < d)
            // A seek never passes through BUFFERING here, unlike ExoPlayer; a seek out of ENDED
            // lands straight in READY.
            if (fromEnd) state = Player.STATE_READY
        }
        seekRequestUs = positionMs * 1000
        if (fromEnd) emitState(Player.STATE_READY)
        scheduleEnd()
    }

    override fun setMediaSource(mediaSource: MediaSource) {
        synchronized(this) {
            // Any source other than a ProgressiveMediaSource becomes null here, so a later prepare
            // does nothing, whereas ExoPlayer plays any media source.
            source = mediaSource as? ProgressiveMediaSource
            durationMs = C.TIME_UNSET; formats = emptyList(); basePos = 0; baseWall = now()
        }
    }

    /**
     * Ignored: nothing is drawn, unlike ExoPlayer, which renders video frames onto the surface.
     */
    override fun setVideoSurface(surface: Surface?) {}
    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun release() {
        stop(); listeners.clear(); main.removeCallbacksAndMessages(null)
    }

    // ── listeners (main looper, on change only) ──

    private fun emit(f: (Player.Listener) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) listeners.forEach(f)
        else main.post { listeners.forEach(f) }
    }

    private fun emitState(s: Int) = emit { it.onPlaybackStateChanged(s) }

    private val endCheck = Runnable { checkEnd() }

    /** Posts a check for when the clock should reach the duration. */
    private fun scheduleEnd() {
        main.removeCallbacks(endCheck)
        val (run, left) = synchronized(this) { running() to if (durationMs == C.TIME_UNSET) -1L else ((durationMs - rawPosition()) / speed).toLong() }
        if (run && left >= 0) main.postDelayed(endCheck, left + 1)
    }

    private fun checkEnd() {
        val ended = synchronized(this) {
            if (state != Player.STATE_READY || durationMs == C.TIME_UNSET || rawPosition() < durationMs) false
            else { basePos = durationMs; baseWall = now(); state = Player.STATE_ENDED; true }
        }
        if (ended) emitState(Player.STATE_ENDED)
    }

    // ── loader ──

    private fun load(gen: Int, ms: ProgressiveMediaSource) {
        var attempt = 0
        while (gen == generation) {
            try { loadOnce(gen, ms); return }
            catch (e: IOException) {
                if (gen != generation) return
                // Every IOException is retried here, waiting 25 ms per attempt up to 250 ms,
                // unlike media3's default policy, which does not retry a missing file and waits a
                // second per earlier error, at most five.
                if (attempt++ < ms.loadErrorHandlingPolicy.minimumLoadableRetryCount) {
                    Thread.sleep((25L * attempt).coerceAtMost(250)); continue
                }
                val code = when {
                    e is InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    e is FileNotFoundException -> PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                    e is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    lastNetwork -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                }
                val err = PlaybackException(e.message, e, code)
                main.post {
                    if (gen != generation) return@post
                    synchronized(this) { rebase(); state = Player.STATE_IDLE }
                    emitState(Player.STATE_IDLE)
                    listeners.forEach { it.onPlayerError(err) }
                }
                return
            }
        }
    }

    @Volatile private var lastNetwork = false

    private fun loadOnce(gen: Int, ms: ProgressiveMediaSource) {
        val uri = ms.mediaItem.uri
        var ds: DataSource = ms.dataSourceFactory.createDataSource()
        lastNetwork = (ds as? BaseDataSource)?.isNetwork ?: false
        var len = ds.open(DataSpec(uri, 0, C.LENGTH_UNSET.toLong()))
        var input: ExtractorInput = DefaultExtractorInput(ds, 0, len)
        val out = Output(gen)
        try {
            val ext = ms.extractorsFactory.createExtractors().firstOrNull { e ->
                val ok = try { e.sniff(input) } catch (x: EOFException) { false }
                input.resetPeekPosition(); ok
            }
            if (ext == null) { out.ready(C.TIME_UNSET); return }
            ext.init(out)
            val holder = PositionHolder()
            while (gen == generation) {
                val seek = seekRequestUs
                if (seek > 0) { seekRequestUs = -1; ext.seek(input.position, seek) }
                when (ext.read(input, holder)) {
                    Extractor.RESULT_END_OF_INPUT -> break
                    Extractor.RESULT_SEEK -> {
                        ds.close(); ds = ms.dataSourceFactory.createDataSource()
                        len = ds.open(DataSpec(uri, holder.position, C.LENGTH_UNSET.toLong()))
                        input = DefaultExtractorInput(ds, holder.position, len)
                    }
                }
            }
            ext.release()
            out.ready(C.TIME_UNSET)
        } finally { ds.close() }
    }

    private inner class Output(private val gen: Int) : ExtractorOutput {
        private val fmts = ArrayList<Format>()
        private var sent = false

        override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput {
            override fun format(format: Format) { synchronized(fmts) { fmts += format } }
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
                val tmp = ByteArray(length); var got = 0
                while (got < length) { val n = input.read(tmp, got, length - got); if (n < 0) return if (got == 0) C.RESULT_END_OF_INPUT else got; got += n }
                return got
            }
            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) { data.position += length }
            // Sample times and the bytes read above are dropped, so no sample is ever rendered or
            // shown, unlike ExoPlayer's sample queues.
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {}
        }

        override fun endTracks() {}

        override fun seekMap(seekMap: SeekMap) = ready(seekMap.getDurationUs())

        /** Tracks and duration are known: READY (once). */
        fun ready(durationUs: Long) {
            if (sent) return
            sent = true
            val list = synchronized(fmts) { fmts.toList() }
            main.post {
                if (gen != generation) return@post
                val tracks = synchronized(this@ClockPlayer) {
                    formats = list
                    durationMs = if (durationUs == C.TIME_UNSET) C.TIME_UNSET else durationUs / 1000
                    if (durationMs != C.TIME_UNSET && basePos > durationMs) basePos = durationMs
                    if (state != Player.STATE_BUFFERING) return@post
                    rebase(); state = Player.STATE_READY; baseWall = now()
                    currentTracks
                }
                listeners.forEach { it.onTracksChanged(tracks) }
                emitState(Player.STATE_READY); scheduleEnd()
            }
        }
    }
}
