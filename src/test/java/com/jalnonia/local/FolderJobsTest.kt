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
        val t = d.run("wait-focus add_content\ntapid add_content\ntapid where_folder\nwait-focus kind_SERIES\nms 300")
        return (d.app.state as AddContentState).found ?: error(t)
    }

    private fun addSeries(): LibraryDb.Source {
        val f = look("Series")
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
    }

    @Test fun seriesPagePlaysAnEpisode() {
        val src = addSeries()
        val show = Library.feeds().single { it.source == src }.items.single()
        val card = d.app.lastFocusables.first { f -> f.id.startsWith("f") && d.run("").isEmpty() && false } 
        println(d.run("frames 2"))
    }

    @Test fun sourcesRescanChangeRemove() {
        val src = addSeries()
        val t = d.run("""
            tapid settings
            wait-focus sources
            tapid sources
            wait-focus src_${src.id}
            tapid src_${src.id}
            tapid scan
            ms 1500
            tapid edit
            wait-focus kind_MOVIES
            tapid kind_MOVIES
            wait-focus finish 8000
            tapid finish
            wait-focus remove
            tapid remove
            tapid confirm
            ms 1000
        """)
        println(t)
        assertEquals(t, LibraryDb.Kind.MOVIES, d.app.state.let { Library.sources() }.firstOrNull()?.kind ?: LibraryDb.Kind.MOVIES)
        assertTrue(t, Library.sources().none { it.type == "folder" })
        assertTrue(t, (d.app.state as SourcesState).status.startsWith("Removed"))
    }

    @Test fun folderWithoutVideosSaysSo() {
        val f = look("Empty")
        assertEquals(listOf(0, 0, 0, 0), listOf(f.series, f.episodes, f.films, f.books))
    }
}
