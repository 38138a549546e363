// Stand-in for androidx.media3.extractor (not served by the registries here): the extractor
// interfaces the app taps into, an ExtractorInput over a DataReader, and a factory whose chain
// holds the Matroska and MP4 extractors. Written for this project.
package androidx.media3.extractor

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.mp4.Mp4Extractor
import java.io.EOFException

class PositionHolder {
    @JvmField var position: Long = 0
}

/**
 * This stub's SeekMap gives only the duration, while media3's SeekMap also declares isSeekable and
 * getSeekPoints.
 */
interface SeekMap {
    fun getDurationUs(): Long

    class Unseekable(private val durationUs: Long) : SeekMap {
        override fun getDurationUs() = durationUs
    }
}

interface TrackOutput {
    /**
     * This stub's CryptoData is empty, while media3's carries the crypto mode, the key and the
     * encryption pattern.
     */
    class CryptoData

    fun format(format: Format)
    fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int
    fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int)
    fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: CryptoData?)
}

interface ExtractorOutput {
    fun track(id: Int, type: Int): TrackOutput
    fun endTracks()
    fun seekMap(seekMap: SeekMap)
}

interface ExtractorInput : DataReader {
    val position: Long
    val length: Long
    @Throws(java.io.IOException::class) fun readFully(target: ByteArray, offset: Int, length: Int)
    @Throws(java.io.IOException::class) fun skipFully(length: Int)
    @Throws(java.io.IOException::class) fun peekFully(target: ByteArray, offset: Int, length: Int)
    /** Like [peekFully], but false instead of an exception at the very end. */
    @Throws(java.io.IOException::class) fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean
    fun resetPeekPosition()
}

/**
 * An input over a reader positioned at [position] of a stream of [length] bytes
 * ([C.LENGTH_UNSET] when unknown). Peeked bytes are kept and handed out again on read.
 */
class DefaultExtractorInput(private val reader: DataReader, position: Long, length: Long) : ExtractorInput {
    override var position: Long = position; private set
    override val length: Long = length
    private var peek = ByteArray(64 * 1024)
    private var peekLen = 0      // bytes held in peek (read from the reader, not yet consumed)
    private var peekPos = 0      // peek cursor within them

    private fun fillPeek(upTo: Int, allowEnd: Boolean): Boolean {
        if (upTo > peek.size) peek = peek.copyOf(maxOf(upTo, peek.size * 2))
        while (peekLen < upTo) {
            val n = reader.read(peek, peekLen, upTo - peekLen)
            if (n == C.RESULT_END_OF_INPUT) {
                if (allowEnd && peekLen == peekPos) return false
                throw EOFException()
            }
            peekLen += n
        }
        return true
    }

    private fun consume(n: Int) {
        System.arraycopy(peek, n, peek, 0, peekLen - n)
        peekLen -= n
        peekPos = maxOf(0, peekPos - n)
        position += n
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (peekLen > 0) {
            val n = minOf(length, peekLen)
            System.arraycopy(peek, 0, buffer, offset, n)
            consume(n)
            return n
        }
        val n = reader.read(buffer, offset, length)
        if (n > 0) position += n
        return n
    }

    override fun readFully(target: ByteArray, offset: Int, length: Int) {
        var got = 0
        while (got < length) {
            val n = read(target, offset + got, length - got)
            if (n == C.RESULT_END_OF_INPUT) throw EOFException()
            got += n
        }
    }

    override fun skipFully(length: Int) {
        var left = length
        val tmp = ByteArray(minOf(length, 64 * 1024).coerceAtLeast(1))
        while (left > 0) {
            val n = read(tmp, 0, minOf(left, tmp.size))
            if (n == C.RESULT_END_OF_INPUT) throw EOFException()
            left -= n
        }
    }

    override fun peekFully(target: ByteArray, offset: Int, length: Int) {
        peekFully(target, offset, length, false)
    }

    override fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        if (!fillPeek(peekPos + length, allowEndOfInput)) return false
        System.arraycopy(peek, peekPos, target, offset, length)
        peekPos += length
        return true
    }

    override fun resetPeekPosition() { peekPos = 0 }
}

interface Extractor {
    fun sniff(input: ExtractorInput): Boolean
    fun init(output: ExtractorOutput)
    fun read(input: ExtractorInput, seekPosition: PositionHolder): Int
    fun seek(position: Long, timeUs: Long)
    fun release()
    fun getUnderlyingImplementation(): Extractor = this

    companion object {
        const val RESULT_CONTINUE = 0
        const val RESULT_SEEK = 1
        const val RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT
    }
}

fun interface ExtractorsFactory {
    fun createExtractors(): Array<Extractor>
}

/** The chain this stand-in knows: Matroska/WebM and MP4 (other containers are a device's part). */
class DefaultExtractorsFactory : ExtractorsFactory {
    /** Text samples always arrive raw here: there is no transcoding to turn off. */
    fun setTextTrackTranscodingEnabled(@Suppress("UNUSED_PARAMETER") enabled: Boolean) = this
    /**
     * This stub's chain holds only these two, while media3's factory also returns extractors for
     * MP3, Ogg, FLV, WAV, MPEG-TS and other containers.
     */
    override fun createExtractors(): Array<Extractor> = arrayOf(MatroskaExtractor(), Mp4Extractor())
}
