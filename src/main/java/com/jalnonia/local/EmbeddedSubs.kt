/*
 * Lists and reads the subtitle tracks inside a local or SMB video file by running media3
 * extractors over a data source chosen by URI scheme. probe stops once the extractor has ended its
 * track list and reports each text format. extract runs the whole file through a SubtitleTap,
 * whose callback adds each cue to a shared list, and then timed sorts the cues and fills in
 * missing ends. Sink reads and drops the sample bytes so the extractor keeps advancing.
 * parseSample, toSrt and normalizeLanguage turn raw samples into cues and cues into SRT text.
 */
package com.jalnonia.local

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import com.jalnonia.v2.CueStartComparator

/**
 * Subtitle tracks embedded in a video file (MKV), read through the media3 extractors with text
 * transcoding off, so each sample arrives as raw SubRip, SSA or WebVTT text.
 */
object EmbeddedSubs {
    data class Track(val id: Int, val language: String?, val mime: String)
    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    /** ISO 639-2 codes and region tags of the languages the app knows, mapped to its own codes. */
    private val LANGS = mapOf(
        "ja" to "ja", "jpn" to "ja", "en" to "en", "eng" to "en", "fr" to "fr", "fre" to "fr", "fra" to "fr",
        "de" to "de", "ger" to "de", "deu" to "de", "es" to "es", "spa" to "es", "it" to "it", "ita" to "it",
        "ko" to "ko", "kor" to "ko", "zh" to "zh", "chi" to "zh", "zho" to "zh", "pt" to "pt", "por" to "pt",
        "ru" to "ru", "rus" to "ru",
    )

    /** "jpn", "ja-JP", "JA" → "ja"; "und", blank or null → null; unknown codes pass through lower-cased. */
    fun normalizeLanguage(lang: String?): String? {
        /**
         * Only the part before the first '-' or '_' counts, so "pt-BR" and "pt_BR" both give "pt".
         * A null input returns null right here.
         */
        val base = lang?.trim()?.lowercase()?.substringBefore('-')?.substringBefore('_') ?: return null
        if (base.isEmpty() || base == "und" || base == "mul" || base == "zxx") return null
        return LANGS[base] ?: base
    }

    /**
     * Groups 1 to 4 are hours, minutes, seconds and fraction. The SRT/VTT fraction has one to
     * three digits of milliseconds; the SSA one has one or two digits of centiseconds.
     */
    private val SRT_TIME = Regex("""(\d+):(\d{2}):(\d{2})[,.](\d{1,3})""")
    private val SSA_TIME = Regex("""(\d+):(\d{2}):(\d{2})[:.](\d{1,2})""")

    /**
     * One raw sample, timed at [startMs]. The end in the sample is relative to the start (the
     * sample's duration); when it is blank the cue lasts until the next one is known, so it is
     * given the start as its end here. Empty text or an unknown mime gives null.
     */
    fun parseSample(text: String, startMs: Long, mime: String): Cue? {
        val body = text.replace("\r\n", "\n")
        return when (mime) {
            "application/x-subrip" -> {
                val lines = body.split('\n')
                val ti = lines.indexOfFirst { it.contains("-->") }
                if (ti < 0) return null
                // Only the time after the arrow is read. The start comes from the sample time, and
                // this end is added to it as a duration.
                val end = SRT_TIME.find(lines[ti].substringAfter("-->"))?.groupValues
                val t = lines.drop(ti + 1).joinToString("\n").trim()
                // With no parsable end the cue gets endMs equal to startMs, which timed later
                // stretches to the next cue.
                if (t.isEmpty()) null else Cue(startMs, startMs + (end?.let { clock(it, 1000) } ?: 0L), t)
            }
            "text/x-ssa" -> {
                if (!body.startsWith("Dialogue:")) return null
                // limit = 3 splits off the first two fields and keeps everything after them,
                // commas included, as the third. fields[1] is searched for the duration clock.
                val fields = body.removePrefix("Dialogue:").trim().split(',', limit = 3)
                if (fields.size < 3) return null
                val end = SSA_TIME.find(fields[1])?.groupValues
                // ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text.
                val parts = fields[2].split(',', limit = 9)
                // limit = 9 above keeps commas inside the dialogue, so the last part is everything
                // after the eighth comma. Brace override blocks are stripped, then \N and \n
                // become line breaks and \h a space.
                val t = parts.last().replace(Regex("""\{[^}]*\}"""), "")
                    .replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ").trim()
                if (t.isEmpty()) null else Cue(startMs, startMs + (end?.let { clock(it, 100) } ?: 0L), t)
            }
            "text/vtt" -> {
                val lines = body.split('\n')
                val ti = lines.indexOfFirst { it.contains("-->") }
                val end = if (ti >= 0) SRT_TIME.find(lines[ti].substringAfter("-->"))?.groupValues else null
                // When no line has an arrow, ti is -1, so drop(0) keeps every line and only a bare
                // WEBVTT header line is filtered out.
                val t = lines.drop(ti + 1).filter { ti >= 0 || it.trim() != "WEBVTT" }.joinToString("\n")
                    .replace(Regex("<[^>]*>"), "").trim()
                if (t.isEmpty()) null else Cue(startMs, startMs + (end?.let { clock(it, 1000) } ?: 0L), t)
            }
            else -> null
        }
    }

    private fun clock(g: List<String>, fracPerSec: Int): Long {
        // Pads the fraction on the right: an SRT "5" becomes "500" = 500 ms, and an SSA "5"
        // becomes "50" centiseconds × 10 = 500 ms. For example, SSA 0:01:02.5 gives 60000 + 2000 +
        // 500 = 62500.
        val frac = if (fracPerSec == 1000) g[4].padEnd(3, '0').toLong() else g[4].padEnd(2, '0').toLong() * 10
        return g[1].toLong() * 3_600_000 + g[2].toLong() * 60_000 + g[3].toLong() * 1000 + frac
    }

    /** All cues of the first track in [language], sorted; null when the file has no such track. */
    fun extract(uri: Uri, language: String): List<Cue>? {
        val cues = ArrayList<Cue>()
        // Additions are synchronized on the list, so the callback can run on any thread without
        // corrupting it.
        val tap = SubtitleTap(language) { synchronized(cues) { cues += it } }
        demux(uri, tap.extractorsFactory().createExtractors(), tracksOnly = false)
        // A tap that is not tapping after the whole file has been read gives null. This is
        // distinct from a matched track that yields an empty list.
        if (!tap.tapping) return null
        return timed(cues)
    }

    /** The cues sorted by start; a blank end (unknown duration) runs to the next cue's start. */
    fun timed(cues: List<Cue>): List<Cue> {
        val sorted = cues.sortedWith(CueStartComparator())
        // A cue with no positive duration ends at the next cue's start, or 3 s after its own start
        // when it is last. For example, starts 1000 and 4000 with zero durations give the first an
        // end of 4000 and the second an end of 7000.
        return sorted.mapIndexed { i, c ->
            if (c.endMs > c.startMs) c else c.copy(endMs = sorted.getOrNull(i + 1)?.startMs ?: (c.startMs + 3000))
        }
    }

    /** The subtitle tracks of the file, from its headers only. */
    fun probe(uri: Uri): List<Track> {
        val tracks = ArrayList<Track>()
        // Transcoding is off, so text tracks keep their raw sample mime type, and that is what
        // each Track records.
        demux(uri, DefaultExtractorsFactory().setTextTrackTranscodingEnabled(false).createExtractors(), tracksOnly = true) { id, f ->
            tracks += Track(id, normalizeLanguage(f.language), f.sampleMimeType.orEmpty())
        }
        return tracks
    }

    /** Numbered SRT of the cues. */
    fun toSrt(cues: List<Cue>): String = buildString {
        cues.forEachIndexed { i, c ->
            append(i + 1).append('\n').append(ts(c.startMs)).append(" --> ").append(ts(c.endMs)).append('\n')
            append(c.text).append("\n\n")
        }
    }

    /**
     * Formats HH:MM:SS,mmm without wrapping hours: 3723004 ms gives 01:02:03,004.
     */
    private fun ts(ms: Long) = "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

    /** Data source by scheme, as the player picks it. */
    private fun dataSource(uri: Uri): DataSource = when (uri.scheme?.lowercase()) {
        "content", "file", null -> DefaultDataSource.Factory(runCatching { LibraryFs.context }.getOrNull()).createDataSource()
        else -> SmbDataSource()
    }

    /** Runs the first extractor that recognises the file; text tracks go to [onText]. */
    private fun demux(uri: Uri, extractors: Array<Extractor>, tracksOnly: Boolean, onText: ((Int, Format) -> Unit)? = null) {
        val ds = dataSource(uri)
        // LENGTH_UNSET asks for the rest of the resource. The length open returns bounds the
        // extractor input.
        val len = ds.open(DataSpec(uri, 0, C.LENGTH_UNSET.toLong()))
        try {
            val input = DefaultExtractorInput(ds, 0, len)
            // Each sniff may peek ahead, so the peek position is reset after every attempt; the
            // next extractor, and then the chosen one, start at byte 0. An EOF while sniffing
            // counts as no match. If nothing matches, the source is closed and nothing is
            // reported.
            val ext = extractors.firstOrNull { e ->
                val ok = try { e.sniff(input) } catch (x: java.io.EOFException) { false }
                input.resetPeekPosition(); ok
            } ?: return
            var ended = false
            ext.init(object : ExtractorOutput {
                override fun track(id: Int, type: Int): TrackOutput = Sink(id, type, onText)
                override fun endTracks() { ended = true }
                override fun seekMap(seekMap: SeekMap) {}
            })
            val holder = PositionHolder()
            // In probe mode the loop stops once endTracks has been called; otherwise it reads
            // until the extractor reports end of input.
            while (ext.read(input, holder) != Extractor.RESULT_END_OF_INPUT) if (tracksOnly && ended) break
            ext.release()
        } finally { ds.close() }
    }

    /** Swallows the samples; reports text formats. */
    private class Sink(val id: Int, val type: Int, val onText: ((Int, Format) -> Unit)?) : TrackOutput {
        override fun format(format: Format) { if (type == C.TRACK_TYPE_TEXT) onText?.invoke(id, format) }
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            // Drains exactly length bytes into a throwaway buffer so the input advances. A read
            // that hits the end before any byte arrived reports end of input instead of 0.
            val b = ByteArray(length); var got = 0
            while (got < length) { val n = input.read(b, got, length - got); if (n < 0) break; got += n }
            return if (got == 0 && length > 0) C.RESULT_END_OF_INPUT else got
        }
        /**
         * Skips the bytes by moving the position, with the same effect as reading them.
         */
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) { data.position += length }
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {}
    }
}
