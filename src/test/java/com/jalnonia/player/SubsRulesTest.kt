/*
 * Checks the subtitle rules: SrtParser on a whole file, EmbeddedSubs on single container samples
 * and language tags, and a full probe, extract and toSrt pass over an MKV under stubs/server-data.
 */
package com.jalnonia.player

import android.net.Uri
import com.jalnonia.SrtParser
import com.jalnonia.local.EmbeddedSubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubsRulesTest {
    /**
     * The input starts with a byte-order mark, uses CRLF, lists cues out of order, writes one time
     * with a dot and one digit (00:00:05.5 becomes 5500 ms) and ends with cue 3, whose text is
     * empty. The expected list drops cue 3, sorts by start and joins cue 1's two lines with a
     * newline.
     */
    @Test fun srtKeepsLinesSortsAndAcceptsCrlfAndDots() {
        val cues = SrtParser.parse("\uFEFF2\r\n00:00:05.5 --> 00:00:06,000\r\nb\r\n\r\n1\r\n00:00:01,000 --> 00:00:02,000\r\na\r\nc\r\n\r\n3\r\n00:00:07,000 --> 00:00:08,000\r\n\r\n")
        assertEquals(listOf(SrtParser.Cue(1000, 2000, "a\nc"), SrtParser.Cue(5500, 6000, "b")), cues)
    }

    @Test fun samplesOfEachMimeAndLanguageCodes() {
        // A sample's own times are offsets from the sample time passed in: 0 to 1.5 s at 1000 ms
        // gives 1000 to 2500.
        assertEquals(EmbeddedSubs.Cue(1000, 2500, "一行\n二行"),
            EmbeddedSubs.parseSample("1\n00:00:00,000 --> 00:00:01,500\n一行\n二行", 1000, "application/x-subrip"))
        // Override tags in braces are removed and \N becomes a newline; the end time 0:00:01:23
        // comes out as 1230 ms.
        assertEquals(EmbeddedSubs.Cue(0, 1230, "太字\n次"),
            EmbeddedSubs.parseSample("Dialogue: 0:00:00:00,0:00:01:23,0,0,Default,,0,0,0,,{\\b1}太字{\\b0}\\N次", 0, "text/x-ssa"))
        // A missing end time gives a zero-length cue at the sample time, while blank text or an
        // image format gives null.
        assertEquals(EmbeddedSubs.Cue(10, 10, "x"), EmbeddedSubs.parseSample("1\n00:00:00,000 --> \nx", 10, "application/x-subrip"))
        assertNull(EmbeddedSubs.parseSample("1\n00:00:00,000 --> 00:00:01,000\n ", 0, "application/x-subrip"))
        assertNull(EmbeddedSubs.parseSample("x", 0, "application/pgs"))
        // Three-letter and region-tagged codes fold to two letters; und and null both give null.
        assertEquals(listOf("ja", "ja", "en", null, null), listOf("jpn", "ja-JP", "eng", "und", null).map(EmbeddedSubs::normalizeLanguage))
    }

    /** The file's encoder shifted every stream by the audio's 7 ms pre-skip. */
    @Test fun embeddedTrackOfAnMkvIsReadAndWrittenAsSrt() {
        val uri = Uri.fromFile(File("stubs/server-data/media/episode.mkv"))
        assertEquals(listOf("ja"), EmbeddedSubs.probe(uri).map { it.language })
        val cues = EmbeddedSubs.extract(uri, "ja")!!
        // toSrt numbers cues from 1 and puts a blank line after every cue, the last one included.
        assertEquals("1\n00:00:00,207 --> 00:00:01,207\nこんにちは、世界。\n\n2\n00:00:01,407 --> 00:00:02,607\n川のそばで日記を書く。\n\n",
            EmbeddedSubs.toSrt(cues))
        assertNull(EmbeddedSubs.extract(uri, "fr"))
    }
}
