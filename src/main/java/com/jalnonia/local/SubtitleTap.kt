/*
 * Wraps the Matroska extractors of the media3 default factory so that text-track samples are
 * copied out while the player still receives them. The wrapped output gives each text track a Tee,
 * and the first one whose normalized language equals language buffers its bytes. Each finished
 * sample becomes a cue passed to onCue. Volatile flags record discovered tracks, end of input and
 * any seek away from the start.
 */
package com.jalnonia.local

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import java.io.ByteArrayOutputStream
import java.io.EOFException

class SubtitleTap(
    private val language: String,
    private val onCue: (EmbeddedSubs.Cue) -> Unit,
) {
    @Volatile var reachedEnd = false
        private set

    @Volatile var tracks: List<EmbeddedSubs.Track> = emptyList()
        private set

    @Volatile var tapping = false
        private set

    @Volatile var tracksKnown = false
        private set

    /**
     * Set once a seek lands on a nonzero byte position, since samples before it may never pass
     * through.
     */
    @Volatile var gapped = false
        private set

    val complete get() = tapping && reachedEnd && !gapped

    fun extractorsFactory(): ExtractorsFactory = ExtractorsFactory {
        // Text transcoding is off so subtitle samples reach the tee in their container format;
        // only MatroskaExtractor instances are wrapped.
        DefaultExtractorsFactory()
            .setTextTrackTranscodingEnabled(false)
            .createExtractors()
            .map { if (it is MatroskaExtractor) Tapped(it) else it }
            .toTypedArray()
    }

    private inner class Output(private val real: ExtractorOutput) : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput {
            val t = real.track(id, type)
            // Only text tracks are teed; audio and video go to the player untouched.
            return if (type == C.TRACK_TYPE_TEXT) Tee(id, t) else t
        }

        override fun endTracks() {
            real.endTracks()
            tracksKnown = true
        }

        override fun seekMap(seekMap: SeekMap) = real.seekMap(seekMap)
    }

    private inner class Tapped(private val inner: Extractor) : Extractor {
        override fun sniff(input: ExtractorInput) = inner.sniff(input)
        override fun init(output: ExtractorOutput) = inner.init(Output(output))

        override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
            val r = inner.read(input, seekPosition)
            if (r == Extractor.RESULT_END_OF_INPUT) reachedEnd = true
            return r
        }

        override fun seek(position: Long, timeUs: Long) {
            // A seek to byte 0 replays from the start, so only other positions mark the tap as
            // gapped.
            if (position != 0L) gapped = true
            inner.seek(position, timeUs)
        }

        override fun release() = inner.release()
        override fun getUnderlyingImplementation(): Extractor = inner
    }

    private inner class Tee(private val id: Int, private val real: TrackOutput) : TrackOutput {
        private var active = false
        private var mime = ""
        private val buf = ByteArrayOutputStream()

        override fun format(format: Format) {
            real.format(format)
            mime = format.sampleMimeType.orEmpty()
            val lang = EmbeddedSubs.normalizeLanguage(format.language)
            // A new list is assigned each time, so readers of the volatile field never see one
            // mid-update.
            tracks = tracks + EmbeddedSubs.Track(id, lang, mime)
            // Only the first track matching the language claims the tap; later matches pass
            // through unbuffered.
            if (!tapping && lang == language) {
                active = true
                tapping = true
            }
        }

        override fun sampleData(
            input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int,
        ): Int {
            val tmp = ByteArray(length)
            var got = 0
            // The input is drained here, so the bytes must be both buffered and passed on as a
            // copy. A short read ends with what was read; an end before any byte throws unless
            // the caller allows it.
            while (got < length) {
                val n = input.read(tmp, got, length - got)
                if (n == C.RESULT_END_OF_INPUT) {
                    if (got == 0 && allowEndOfInput) return C.RESULT_END_OF_INPUT
                    if (got == 0) throw EOFException()
                    break
                }
                got += n
            }
            if (got > 0) {
                if (active) buf.write(tmp, 0, got)
                real.sampleData(ParsableByteArray(tmp, got), got, sampleDataPart)
            }
            return got
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            // Bytes are copied from the current position without moving it, so the real output
            // still reads them.
            if (active) buf.write(data.data, data.position, length)
            real.sampleData(data, length, sampleDataPart)
        }

        override fun sampleMetadata(
            timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?,
        ) {
            real.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            if (!active) return
            val all = buf.toByteArray()
            buf.reset()
            // The sample ends offset bytes before the buffer's end. For example, with 30 bytes
            // buffered, size 20 and offset 5, end is 25 and start is 5, so bytes 5 to 24 form the
            // cue. The cue is decoded with the default charset at timeUs/1000 milliseconds.
            val end = all.size - offset
            val start = end - size
            // A negative start means the buffer lacks the sample's head, so no cue is made.
            if (start >= 0) {
                EmbeddedSubs.parseSample(String(all, start, size), timeUs / 1000, mime)
                    ?.let(onCue)
            }
            // The offset bytes after the sample belong to later samples and are kept; bytes before
            // start are dropped.
            if (offset > 0 && end >= 0) buf.write(all, end, offset)
        }
    }
}
