// Stand-in for androidx.media3.common (not served by the registries here): only the members the
// app calls, written for this project. Values of the constants follow media3's.
package androidx.media3.common

import android.net.Uri

object C {
    const val TRACK_TYPE_UNKNOWN = -1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3
    const val LENGTH_UNSET = -1
    const val RESULT_END_OF_INPUT = -1
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val BUFFER_FLAG_KEY_FRAME = 1
}

/** Something bytes can be read from; -1 ([C.RESULT_END_OF_INPUT]) at the end. */
interface DataReader {
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}

class PlaybackParameters(val speed: Float)

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    /**
     * Only five codes have names here; every other media3 code, which media3 would name, comes out
     * as "invalid error code".
     */
    val errorCodeName: String get() = when (errorCode) {
        ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
        ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
        ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
        ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
        ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
        else -> "invalid error code"
    }

    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
    }
}

/** Value holder for one track's format. */
class Format private constructor(b: Builder) {
    val sampleMimeType: String? = b.sampleMimeType
    val language: String? = b.language
    val label: String? = b.label
    val width: Int = b.width
    val height: Int = b.height

    class Builder {
        internal var sampleMimeType: String? = null
        internal var language: String? = null
        internal var label: String? = null
        internal var width = NO_VALUE
        internal var height = NO_VALUE
        fun setSampleMimeType(v: String?) = apply { sampleMimeType = v }
        fun setLanguage(v: String?) = apply { language = v }
        fun setLabel(v: String?) = apply { label = v }
        fun setWidth(v: Int) = apply { width = v }
        fun setHeight(v: Int) = apply { height = v }
        fun build() = Format(this)
    }

    companion object { const val NO_VALUE = -1 }
}

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

/** Tracks of one type offered by the media. */
class TrackGroup(val type: Int, vararg val formats: Format) {
    /**
     * The type is taken as given and an empty format list is accepted, unlike media3, whose
     * TrackGroup derives the type from the first format's MIME type and rejects an empty list.
     */
    fun getFormat(i: Int) = formats[i]
}

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selected: BooleanArray) {
        val type: Int get() = mediaTrackGroup.type
        fun getTrackFormat(i: Int) = mediaTrackGroup.getFormat(i)
        fun isSelected() = selected.any { it }
    }
}

/** Which track types are turned off, and which tracks are chosen by hand. */
class TrackSelectionParameters private constructor(
    val disabledTrackTypes: Set<Int>,
    val overrides: Map<TrackGroup, TrackSelectionOverride>,
) {
    fun buildUpon() = Builder(this)

    class Builder internal constructor(from: TrackSelectionParameters) {
        private val disabled = from.disabledTrackTypes.toMutableSet()
        private val overrides = from.overrides.toMutableMap()
        fun setTrackTypeDisabled(type: Int, disabled: Boolean) = apply {
            if (disabled) this.disabled += type else this.disabled -= type
        }
        fun setOverrideForType(o: TrackSelectionOverride) = apply {
            overrides.keys.removeAll { it.type == o.mediaTrackGroup.type }
            overrides[o.mediaTrackGroup] = o
        }
        fun build() = TrackSelectionParameters(disabled.toSet(), overrides.toMap())
    }

    companion object { @JvmField val DEFAULT = TrackSelectionParameters(emptySet(), emptyMap()) }
}

interface Player {
    val currentPosition: Long
    val duration: Long
    val isPlaying: Boolean
    val playWhenReady: Boolean
    val playbackState: Int
    val videoFormat: Format?
    val currentTracks: Tracks
    var playbackParameters: PlaybackParameters
    var volume: Float
    var trackSelectionParameters: TrackSelectionParameters
    fun play()
    fun pause()
    fun stop()
    fun prepare()
    fun seekTo(positionMs: Long)
    fun setVideoSurface(surface: android.view.Surface?)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun release()

    interface Listener {
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2
    }
}
