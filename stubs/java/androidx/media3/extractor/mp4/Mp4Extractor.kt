// Stand-in for androidx.media3.extractor.mp4.Mp4Extractor (not served by the registries here): a small
// ISO BMFF box reader written for this project. It reads the movie header's duration and each track's
// handler, sample-entry codec and (for video) size from the moov box; sample payloads are skipped
// (decoding is a device's part).
package androidx.media3.extractor.mp4

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import java.io.EOFException
import java.nio.ByteBuffer

class Mp4Extractor : Extractor {
    private lateinit var output: ExtractorOutput

    override fun sniff(input: ExtractorInput): Boolean {
        val head = ByteArray(8)
        if (!input.peekFully(head, 0, 8, true)) return false
        // This stub accepts any ftyp box, while media3 also checks the major and compatible brands
        // against its list.
        return String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp"
    }

    override fun init(output: ExtractorOutput) { this.output = output }

    /** One top-level box a call: moov is parsed whole; a large box is passed by seeking, a small one skipped. */
    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        try {
            val hdr = ByteArray(16)
            if (!input.peekFully(hdr, 0, 8, true)) return Extractor.RESULT_END_OF_INPUT
            input.resetPeekPosition()
            val b = ByteBuffer.wrap(hdr)
            var size = b.getInt(0).toLong() and 0xFFFFFFFFL
            val type = String(hdr, 4, 4, Charsets.ISO_8859_1)
            var headerLen = 8
            if (size == 1L) { input.peekFully(hdr, 8, 8); input.resetPeekPosition(); size = b.getLong(8); headerLen = 16 }
            // A box that runs to the end of the file (a streamed mdat) is the last one.
            if (size == 0L) return Extractor.RESULT_END_OF_INPUT
            if (type == "moov") {
                input.skipFully(headerLen)
                val body = ByteArray((size - headerLen).toInt()); input.readFully(body, 0, body.size)
                moov(ByteBuffer.wrap(body))
                return Extractor.RESULT_END_OF_INPUT
            }
            if (size > SKIP_LIMIT) { seekPosition.position = input.position + size; return Extractor.RESULT_SEEK }
            input.skipFully(size.toInt())
            return Extractor.RESULT_CONTINUE
        } catch (e: EOFException) {
            return Extractor.RESULT_END_OF_INPUT
        }
    }

    /** Only the boxes up to moov are read: a seek leaves nothing to change. */
    override fun seek(position: Long, timeUs: Long) {}

    override fun release() {}

    private class Track(var kind: Int = C.TRACK_TYPE_UNKNOWN, var mime: String = "application/x-unknown",
                        var width: Int = Format.NO_VALUE, var height: Int = Format.NO_VALUE)

    private fun moov(m: ByteBuffer) {
        var durationUs = C.TIME_UNSET
        val tracks = ArrayList<Track>()
        children(m) { type, box ->
            when (type) {
                "mvhd" -> {
                    val v = box.get(0).toInt()
                    val scale = box.getInt(if (v == 1) 20 else 12).toLong() and 0xFFFFFFFFL
                    val dur = if (v == 1) box.getLong(24) else box.getInt(16).toLong() and 0xFFFFFFFFL
                    if (scale > 0 && dur != 0xFFFFFFFFL && dur != -1L) durationUs = dur * 1_000_000 / scale
                }
                "trak" -> tracks += trak(box)
            }
        }
        tracks.forEachIndexed { i, t ->
            if (t.kind == C.TRACK_TYPE_UNKNOWN) return@forEachIndexed
            output.track(i, t.kind).format(Format.Builder().setSampleMimeType(t.mime)
                .setWidth(t.width).setHeight(t.height).build())
        }
        output.endTracks()
        /**
         * This stub always reports an unseekable stream and writes no samples, while media3 builds
         * a seek map from the sample tables and reads the samples from mdat.
         */
        output.seekMap(SeekMap.Unseekable(durationUs))
    }

    private fun trak(trak: ByteBuffer): Track {
        val t = Track()
        children(trak) { type, box ->
            if (type == "mdia") children(box) { mt, mb ->
                when (mt) {
                    "hdlr" -> t.kind = when (fourcc(mb, 8)) {
                        "vide" -> C.TRACK_TYPE_VIDEO; "soun" -> C.TRACK_TYPE_AUDIO
                        "text", "sbtl", "subt" -> C.TRACK_TYPE_TEXT; else -> C.TRACK_TYPE_UNKNOWN
                    }
                    "minf" -> children(mb) { it, ib -> if (it == "stbl") children(ib) { st, sb -> if (st == "stsd") sampleEntry(t, sb) } }
                }
            }
        }
        return t
    }

    /** The first sample entry of an stsd box: its codec, and a visual entry's width and height. */
    private fun sampleEntry(t: Track, stsd: ByteBuffer) {
        if (stsd.limit() < 16) return
        val codec = fourcc(stsd, 12)
        t.mime = MIMES[codec] ?: "application/x-unknown"
        if (t.kind == C.TRACK_TYPE_VIDEO && stsd.limit() >= 8 + 36) {
            // Entry header (8), reserved and data-reference index (8), pre-defined and reserved (16), then width, height.
            t.width = stsd.getShort(8 + 32).toInt() and 0xFFFF
            t.height = stsd.getShort(8 + 34).toInt() and 0xFFFF
        }
    }

    companion object {
        /** Boxes larger than this are passed over by seeking the input rather than read through. */
        private const val SKIP_LIMIT = 256 * 1024L

        /**
         * Sample entries missing from this table, such as tx3g, wvtt, stpp, vp09, av01 or fLaC,
         * get the unknown type in this stub, and mp4a is always AAC, while media3 maps those
         * entries and reads the esds box for the audio type.
         */
        private val MIMES = mapOf(
            "avc1" to "video/avc", "avc3" to "video/avc", "hvc1" to "video/hevc", "hev1" to "video/hevc",
            "mp4v" to "video/mp4v-es", "mp4a" to "audio/mp4a-latm", "ac-3" to "audio/ac3", "Opus" to "audio/opus",
        )

        private fun fourcc(b: ByteBuffer, at: Int) = String(ByteArray(4) { b.get(at + it) }, Charsets.ISO_8859_1)

        /** Hands each child box of [b] (a box body) to [f] as its type and its own body. */
        private fun children(b: ByteBuffer, f: (String, ByteBuffer) -> Unit) {
            var p = 0
            while (p + 8 <= b.limit()) {
                var size = b.getInt(p).toLong() and 0xFFFFFFFFL
                var head = 8
                if (size == 1L && p + 16 <= b.limit()) { size = b.getLong(p + 8); head = 16 }
                if (size == 0L) size = (b.limit() - p).toLong()
                if (size < head || p + size > b.limit()) return
                val body = b.duplicate().apply { position(p + head); limit((p + size).toInt()) }.slice()
                f(fourcc(b, p + 4), body)
                p += size.toInt()
            }
        }
    }
}
