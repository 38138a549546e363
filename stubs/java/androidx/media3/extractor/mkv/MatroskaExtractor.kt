// Stand-in for androidx.media3.extractor.mkv.MatroskaExtractor (not served by the registries here):
// a small EBML reader written for this project. It reads the track headers and hands out the
// samples of text tracks (SubRip, SSA/ASS, WebVTT) the way media3 does with text transcoding off;
// audio and video payloads are skipped (decoding is a device's part).
package androidx.media3.extractor.mkv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.EOFException

class MatroskaExtractor : Extractor {
    private class Track(var number: Int = 0, var type: Int = 0, var codec: String = "",
                        var language: String = "eng", var bcp47: String? = null, var name: String? = null,
                        var width: Int = -1, var height: Int = -1) {
        var output: TrackOutput? = null
        val kind: Int get() = when (type) {
            1 -> C.TRACK_TYPE_VIDEO; 2 -> C.TRACK_TYPE_AUDIO; 0x11 -> C.TRACK_TYPE_TEXT; else -> C.TRACK_TYPE_UNKNOWN
        }
        /**
         * Codecs such as V_VP8, V_AV1, A_FLAC, A_EAC3 or S_HDMV/PGS get the unknown type in this
         * stub, though media3 maps them to real MIME types.
         */
        val mime: String get() = when {
            codec == "S_TEXT/UTF8" -> "application/x-subrip"
            codec == "S_TEXT/ASS" || codec == "S_TEXT/SSA" -> "text/x-ssa"
            codec == "S_TEXT/WEBVTT" -> "text/vtt"
            codec.startsWith("V_MPEG4/ISO/AVC") -> "video/avc"
            codec == "V_MPEG4/ISO/ASP" -> "video/mp4v-es"
            codec.startsWith("V_MPEGH/ISO/HEVC") -> "video/hevc"
            codec == "V_VP9" -> "video/x-vnd.on2.vp9"
            codec == "A_AAC" || codec.startsWith("A_AAC/") -> "audio/mp4a-latm"
            codec == "A_OPUS" -> "audio/opus"
            codec == "A_VORBIS" -> "audio/vorbis"
            codec == "A_MPEG/L3" -> "audio/mpeg"
            codec == "A_AC3" -> "audio/ac3"
            else -> "application/x-unknown"
        }
    }

    private class Open(val id: Int, val end: Long)

    private lateinit var output: ExtractorOutput
    private val stack = ArrayList<Open>()
    private val tracks = LinkedHashMap<Int, Track>()
    private var building: Track? = null
    private var tracksEnded = false
    private var timecodeScale = 1_000_000L
    private var durationUs = C.TIME_UNSET
    private var clusterTimecode = 0L
    // A Block inside a BlockGroup waits for the group's BlockDuration.
    private var pendingTrack: Track? = null
    private var pendingRel = 0
    private var pendingPayload: ByteArray? = null
    private var pendingDuration = -1L

    override fun sniff(input: ExtractorInput): Boolean {
        val head = ByteArray(4)
        if (!input.peekFully(head, 0, 4, true)) return false
        // This stub accepts only an EBML header at the very first byte, while media3 searches the
        // first kilobyte of the input for it.
        if (readId(head, 0) != ID_EBML) return false
        val sb = ByteArray(8)
        input.peekFully(sb, 0, 1)
        val n = vintLength(sb[0])
        if (n > 8) return false
        if (n > 1) input.peekFully(sb, 1, n - 1)
        val size = vintValue(sb, n)
        if (size <= 0 || size > 4096) return false
        val body = ByteArray(size.toInt())
        input.peekFully(body, 0, body.size)
        var p = 0
        while (p < body.size) {
            val idLen = vintLength(body[p]); val id = readId(body, p); p += idLen
            val sl = vintLength(body[p]); val len = vintValue(body.copyOfRange(p, p + sl), sl).toInt(); p += sl
            if (id == ID_DOCTYPE) {
                val type = String(body, p, len).trimEnd('\u0000')
                return type == "matroska" || type == "webm"
            }
            p += len
        }
        return false
    }

    override fun init(output: ExtractorOutput) { this.output = output }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        try {
            closeEnded(input.position)
            val first = ByteArray(8)
            if (!input.peekFully(first, 0, 1, true)) { closeAll(); return Extractor.RESULT_END_OF_INPUT }
            input.resetPeekPosition()
            val id = readVint(input, keepMarker = true).toInt()
            val size = readVint(input, keepMarker = false)
            val top = stack.lastOrNull()
            // An unknown-size Cluster ends where the next top-level element begins.
            if (top != null && top.end < 0 && top.id == ID_CLUSTER && id in LEVEL1) { stack.removeAt(stack.size - 1); endOf(top.id) }
            when (id) {
                ID_SEGMENT, ID_INFO, ID_TRACKS, ID_TRACK_ENTRY, ID_VIDEO, ID_CLUSTER, ID_BLOCK_GROUP -> {
                    stack += Open(id, if (size < 0) -1 else input.position + size)
                    startOf(id)
                }
                ID_TIMECODE_SCALE -> timecodeScale = readUint(input, size)
                ID_DURATION -> {
                    val d = readFloat(input, size)
                    durationUs = (d * timecodeScale / 1000.0).toLong()
                }
                ID_TRACK_NUMBER -> building?.number = readUint(input, size).toInt()
                ID_TRACK_TYPE -> building?.type = readUint(input, size).toInt()
                ID_CODEC_ID -> building?.codec = readString(input, size)
                ID_LANGUAGE -> building?.language = readString(input, size)
                ID_LANGUAGE_BCP47 -> building?.bcp47 = readString(input, size)
                ID_NAME -> building?.name = readString(input, size)
                ID_PIXEL_WIDTH -> building?.width = readUint(input, size).toInt()
                ID_PIXEL_HEIGHT -> building?.height = readUint(input, size).toInt()
                ID_TIMECODE -> clusterTimecode = readUint(input, size)
                ID_BLOCK_DURATION -> pendingDuration = readUint(input, size)
                ID_SIMPLE_BLOCK, ID_BLOCK -> block(input, size, id == ID_SIMPLE_BLOCK)
                else -> {
                    if (size < 0) { closeAll(); return Extractor.RESULT_END_OF_INPUT }
                    input.skipFully(size.toInt())
                }
            }
            return Extractor.RESULT_CONTINUE
        } catch (e: EOFException) {
            closeAll()
            return Extractor.RESULT_END_OF_INPUT
        }
    }

    private fun closeEnded(pos: Long) {
        while (stack.isNotEmpty()) {
            val top = stack.last()
            if (top.end < 0 || pos < top.end) return
            stack.removeAt(stack.size - 1)
            endOf(top.id)
        }
    }

    private fun closeAll() {
        while (stack.isNotEmpty()) endOf(stack.removeAt(stack.size - 1).id)
        if (!tracksEnded) endTracks()
    }

    private fun startOf(id: Int) {
        when (id) {
            ID_TRACK_ENTRY -> building = Track()
            ID_BLOCK_GROUP -> { pendingTrack = null; pendingPayload = null; pendingDuration = -1 }
        }
    }

    private fun endOf(id: Int) {
        when (id) {
            ID_TRACK_ENTRY -> building?.let { if (it.number > 0) tracks[it.number] = it }.also { building = null }
            ID_TRACKS -> if (!tracksEnded) endTracks()
            ID_BLOCK_GROUP -> {
                val t = pendingTrack; val p = pendingPayload
                if (t != null && p != null) emitText(t, pendingRel, p, pendingDuration)
                pendingTrack = null; pendingPayload = null
            }
        }
    }

    private fun endTracks() {
        tracksEnded = true
        for (t in tracks.values) {
            // This stub drops a track only when its type is unknown, so a track with an
            // unsupported codec still goes out with the unknown MIME type, while media3 drops
            // tracks whose codec it does not support.
            if (t.kind == C.TRACK_TYPE_UNKNOWN) continue
            val out = output.track(t.number, t.kind)
            out.format(Format.Builder().setSampleMimeType(t.mime)
                .setLanguage(t.bcp47 ?: t.language).setLabel(t.name)
                .setWidth(if (t.kind == C.TRACK_TYPE_VIDEO) t.width else Format.NO_VALUE)
                .setHeight(if (t.kind == C.TRACK_TYPE_VIDEO) t.height else Format.NO_VALUE).build())
            t.output = out
        }
        output.endTracks()
        // This stub always reports an unseekable stream, while media3 builds a seek map from the
        // Cues element when the file has one.
        output.seekMap(SeekMap.Unseekable(durationUs))
    }

    /**
     * This stub does not handle lacing, content encoding or encryption, so a laced block becomes
     * one sample, while media3 splits laced frames and decodes encoded content.
     */
    private fun block(input: ExtractorInput, size: Long, simple: Boolean) {
        if (size < 4) { input.skipFully(size.toInt().coerceAtLeast(0)); return }
        val start = input.position
        val num = readVint(input, keepMarker = false).toInt()
        val hdr = ByteArray(3); input.readFully(hdr, 0, 3)
        val rel = ((hdr[0].toInt() shl 8) or (hdr[1].toInt() and 0xFF)).toShort().toInt()
        val rest = (size - (input.position - start)).toInt()
        val t = tracks[num]
        if (t == null || t.kind != C.TRACK_TYPE_TEXT || t.output == null) { input.skipFully(rest); return }
        val payload = ByteArray(rest); input.readFully(payload, 0, rest)
        if (simple) emitText(t, rel, payload, -1) else { pendingTrack = t; pendingRel = rel; pendingPayload = payload }
    }

    /** Hands one text sample to its track, prefixed as media3 does (the end relative, from the duration). */
    private fun emitText(t: Track, rel: Int, payload: ByteArray, duration: Long) {
        val durUs = if (duration >= 0) duration * timecodeScale / 1000 else -1L
        val prefix = when (t.mime) {
            "application/x-subrip" -> "1\n00:00:00,000 --> ${if (durUs >= 0) clock(durUs, ",", 1000, 3) else ""}\n"
            "text/x-ssa" -> "Dialogue: 0:00:00:00,${if (durUs >= 0) clock(durUs, ":", 100, 2).drop(1) else ""},"
            "text/vtt" -> "WEBVTT\n\n00:00:00.000 --> ${if (durUs >= 0) clock(durUs, ".", 1000, 3) else ""}\n"
            else -> ""
        }
        val bytes = prefix.toByteArray() + payload.let { p -> var e = p.size; while (e > 0 && p[e - 1] == 0.toByte()) e--; p.copyOf(e) }
        val out = t.output ?: return
        out.sampleData(ParsableByteArray(bytes), bytes.size, 0)
        val timeUs = (clusterTimecode + rel) * timecodeScale / 1000
        out.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, bytes.size, 0, null)
    }

    private fun clock(us: Long, sep: String, fracPerSec: Int, fracDigits: Int): String {
        val ms = us / 1000
        val h = ms / 3_600_000; val m = ms / 60_000 % 60; val s = ms / 1000 % 60
        val frac = ms % 1000 * fracPerSec / 1000
        return "%02d:%02d:%02d%s%0${fracDigits}d".format(h, m, s, sep, frac)
    }

    override fun seek(position: Long, timeUs: Long) {
        pendingTrack = null; pendingPayload = null
        // From the start the parser begins again; elsewhere it keeps reading where it is.
        if (position == 0L) { stack.clear(); building = null; clusterTimecode = 0 }
    }

    override fun release() {}

    companion object {
        private const val ID_EBML = 0x1A45DFA3
        private const val ID_DOCTYPE = 0x4282
        private const val ID_SEGMENT = 0x18538067
        private const val ID_INFO = 0x1549A966
        private const val ID_TIMECODE_SCALE = 0x2AD7B1
        private const val ID_DURATION = 0x4489
        private const val ID_TRACKS = 0x1654AE6B
        private const val ID_TRACK_ENTRY = 0xAE
        private const val ID_TRACK_NUMBER = 0xD7
        private const val ID_TRACK_TYPE = 0x83
        private const val ID_CODEC_ID = 0x86
        private const val ID_NAME = 0x536E
        private const val ID_LANGUAGE = 0x22B59C
        private const val ID_LANGUAGE_BCP47 = 0x22B59D
        private const val ID_VIDEO = 0xE0
        private const val ID_PIXEL_WIDTH = 0xB0
        private const val ID_PIXEL_HEIGHT = 0xBA
        private const val ID_CLUSTER = 0x1F43B675
        private const val ID_TIMECODE = 0xE7
        private const val ID_SIMPLE_BLOCK = 0xA3
        private const val ID_BLOCK_GROUP = 0xA0
        private const val ID_BLOCK = 0xA1
        private const val ID_BLOCK_DURATION = 0x9B
        private val LEVEL1 = setOf(ID_CLUSTER, 0x1C53BB6B, 0x1254C367, ID_INFO, ID_TRACKS, 0x114D9B74, 0x1043A770, 0x1941A469)

        private fun vintLength(b: Byte): Int {
            val v = b.toInt() and 0xFF
            for (i in 0 until 8) if (v and (0x80 shr i) != 0) return i + 1
            return 9
        }

        private fun readId(b: ByteArray, at: Int): Int {
            var id = 0
            for (i in 0 until vintLength(b[at]).coerceAtMost(4)) id = (id shl 8) or (b[at + i].toInt() and 0xFF)
            return id
        }

        /** Value of an n-byte size vint with its marker bit removed; -1 when all value bits are set. */
        private fun vintValue(b: ByteArray, n: Int): Long {
            var v = (b[0].toLong() and 0xFF) and (0xFFL shr n)
            var allOnes = v == (0xFFL shr n)
            for (i in 1 until n) { v = (v shl 8) or (b[i].toLong() and 0xFF); if (b[i] != 0xFF.toByte()) allOnes = false }
            return if (allOnes) -1 else v
        }

        private fun readVint(input: ExtractorInput, keepMarker: Boolean): Long {
            val b = ByteArray(8)
            input.readFully(b, 0, 1)
            val n = vintLength(b[0])
            if (n > 8) throw EOFException("bad vint")
            if (n > 1) input.readFully(b, 1, n - 1)
            if (keepMarker) { var v = 0L; for (i in 0 until n) v = (v shl 8) or (b[i].toLong() and 0xFF); return v }
            return vintValue(b, n)
        }

        private fun readBytes(input: ExtractorInput, size: Long): ByteArray {
            val b = ByteArray(size.toInt()); input.readFully(b, 0, b.size); return b
        }

        private fun readUint(input: ExtractorInput, size: Long): Long =
            readBytes(input, size).fold(0L) { acc, x -> (acc shl 8) or (x.toLong() and 0xFF) }

        private fun readFloat(input: ExtractorInput, size: Long): Double {
            val bits = readUint(input, size)
            return if (size == 4L) java.lang.Float.intBitsToFloat(bits.toInt()).toDouble() else java.lang.Double.longBitsToDouble(bits)
        }

        private fun readString(input: ExtractorInput, size: Long) = String(readBytes(input, size)).trimEnd('\u0000')
    }
}
