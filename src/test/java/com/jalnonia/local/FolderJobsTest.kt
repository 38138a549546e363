/*
 * Drives the app through Driver scripts to add a device folder as a library source, then checks
 * the look's counts, the scan, the Home shelf, a series page, playback and the Sources screen.
 * LocalHost.pick names the subfolder the picker hands back, so it is set before the script taps
 * where_folder. Each test gets its own Driver, closed after it.
 */
package com.jalnonia.local

import com.jalnonia.start.Driver
import com.jalnonia.start.LocalHost
import com.jalnonia.v2.AddContentState
import com.jalnonia.v2.SourcesState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 11: a device folder through the system picker, its shelf, its series page, the Sources screen. */
@RunWith(RobolectricTestRunner::class)
class FolderJobsTest {
    private val d = Driver()
    @After fun close() = d.close()

    /** Add content → Folder → the picker hands back [sub] → the look's counts. */
    private fun look(sub: String): AddContentState.Found {
        LocalHost.pick = sub
        // kind_SERIES taking focus means the look has its counts; if found is still null, the
        // script's transcript becomes the failure message.
        val t = d.run("wait-focus add_content\ntapid add_content\ntapid where_folder\nwait-focus kind_SERIES\nms 300")
        return (d.app.state as AddContentState).found ?: error(t)
    }

    private fun addSeries(): LibraryDb.Source {
        val f = look("Series")
        // The Series folder holds one series of two episodes, and the look suggests SERIES for it.
        assertEquals(listOf(1, 2, LibraryDb.Kind.SERIES), listOf(f.series, f.episodes, f.suggested))
        d.run("tapid kind_SERIES\nwait-focus home 8000\ntapid home\nwait-screen HOME")
        return Library.sources().single { it.type == "folder" }
    }

    @Test fun pickScanAndShelf() {
        val src = addSeries()
        assertEquals("Show", Library.feeds().single { it.source == src }.items.single().title)
        val eps = Library.db().episodes(Library.db().series(src.id).single().id)
        assertEquals(listOf(1, 2), eps.map { it.episode })
        assertEquals("ja", Library.db().subtitles(eps[0].id).single().language)
        // A subtitle written where one already is replaces it.
        val fs = LibraryFs.of(src)!!
        // The file is already there from the folder, so this overwrites it; line index 2 is the
        // cue's text line.
        fs.writeText("Show/Season 1/Show S01E01.ja.srt", "1\n00:00:00,000 --> 00:00:01,000\n新\n")
        assertEquals("新", fs.readText("Show/Season 1/Show S01E01.ja.srt").lines()[2])
    }

    @Test fun seriesPagePlaysAnEpisode() {
        val src = addSeries()
        // Home lists the library's feeds last, one row each: the Show row's first card.
        val lib = Library.feeds().filter { it.items.isNotEmpty() }
        val rows = d.app.lastFocusables.count { Regex("f\\d+-0").matches(it.id) }
        // Card ids run f<row>-<column> and the library rows come last, so the row is all rows less
        // the library rows plus this feed's place: with 5 rows and 2 library feeds, the first
        // feed's card is f3-0.
        val card = "f${rows - lib.size + lib.indexOfFirst { it.source == src }}-0"
        val ep = LocalMedia.hashFor(Library.db().episodes(Library.db().series(src.id).single().id)[0].id)
        val t = d.run("tapid $card\nwait-focus ep_$ep\ntapid ep_$ep\nwait-screen PLAYER")
        assertEquals(t, "PLAYER", d.app.screen.name)
        assertEquals("content", LocalMedia.videoUri(ep)?.scheme)
    }

    @Test fun sourcesRescanChangeRemove() {
        val src = addSeries()
        var t = d.run("tapid settings\nwait-focus sources\ntapid sources\nwait-focus src_${src.id}\ntapid src_${src.id}\ntapid scan")
        // The rescan runs in the background; busy turning false marks its end.
        assertTrue(t, d.waitFor(8000) { !(d.app.state as SourcesState).busy })
        t += d.run("tapid edit\nwait-focus kind_MOVIES\ntapid kind_MOVIES\nwait-focus finish 8000\ntapid finish")
        assertEquals(t, LibraryDb.Kind.MOVIES, Library.sources().single { it.id == src.id }.kind)
        val t2 = d.run("wait-focus remove\ntapid remove\ntapid confirm")
        assertTrue(t2, d.waitFor(8000) { Library.sources().none { it.id == src.id } && (d.app.state as SourcesState).status.isNotEmpty() })
        // The status is the localised removed message carrying the folder's name, Series.
        assertEquals(t2, com.jalnonia.Lang.s("removed", "Series"), (d.app.state as SourcesState).status)
    }

    @Test fun folderWithoutVideosSaysSo() {
        val f = look("Empty")
        assertEquals(listOf(0, 0, 0, 0), listOf(f.series, f.episodes, f.films, f.books))
    }
}
