/*
 * Walks through adding an IPTV portal served by d.server: a wrong password first, then sign-in,
 * category picks for films and series, and the resulting shelves, covers, episodes and playback.
 * waitDialog polls the latest AlertDialog until one with the given title is showing, so each pick
 * command goes to the dialog just confirmed. card finds a title's Home card id from the feeds and
 * the focusables.
 */
package com.jalnonia.local

import android.app.AlertDialog
import com.jalnonia.Lang
import com.jalnonia.start.Driver
import com.jalnonia.v2.AddContentState
import com.jalnonia.v2.MovieDisplayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 13: an Xtream portal (the stand-in server) added, its categories chosen, scanned and played. */
@RunWith(RobolectricTestRunner::class)
class IptvJobsTest {
    private val d = Driver()
    @After fun close() = d.close()

    private fun waitDialog(title: String) = assertTrue(title, d.waitFor(8000) {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && shadowOf(it).title == title } == true
    })

    /**
     * answer fills the portal address prompt with the server's URL, and login fills user and
     * password.
     */
    private fun signIn(pass: String) = d.run("tapid where_iptv\nanswer ${d.server.url}\nlogin viewer $pass")

    /** Add content → IPTV → portal → sign-in → both film categories and the series category → saved. */
    private fun addPortal(): String {
        d.run("wait-focus add_content\ntapid add_content")
        signIn("secret-pass")
        waitDialog(Lang.s("movies") + ": " + Lang.s("categories"))
        // Chooses categories 0 and 1 in the film dialog; the series dialog then gets only category
        // 0.
        d.run("pick 0,1")
        waitDialog(Lang.s("series") + ": " + Lang.s("categories"))
        return d.run("pick 0\nwait-focus home 10000\ntapid home\nwait-screen HOME\nms 1500")
    }

    private fun card(title: String): String {
        val lib = Library.feeds().filter { it.items.isNotEmpty() }
        val rows = d.app.lastFocusables.count { Regex("f\\d+-0").matches(it.id) }
        val fi = lib.indexOfFirst { f -> f.items.any { it.title == title } }
        // The same row arithmetic as Home's card ids, with the column taken from the title's place
        // in its feed.
        return "f${rows - lib.size + fi}-${lib[fi].items.indexOfFirst { it.title == title }}"
    }

    @Test fun wrongPasswordThenCategoriesScanAndCovers() {
        d.run("wait-focus add_content\ntapid add_content")
        // Checked before any sign-in: Iptv.account is null while no portal has been stored.
        assertNull("BuildConfig's placeholder account is not seeded", Iptv.account(Library.db()))
        signIn("wrong")
        val st = d.app.state as AddContentState
        assertTrue(d.waitFor(8000) { st.note.isNotEmpty() })
        assertEquals("IPTV: the portal did not accept this user and password", st.note)
        d.run("tapid back")
        val t = addPortal()
        val titles = Library.feeds().filter { Iptv.isIptvSource(it.source) }.flatMap { f -> f.items.map { it.title } }
        assertEquals(t, setOf("Mori no Tabi", "Umi no Koe", "Neko no Hibi"), titles.toSet())
        // Both cover paths must be requested, one from a film and one from the series; hits
        // records every request the server saw.
        assertTrue(t, d.waitFor(8000) { d.server.hits.any { it.path == "/covers/film-1.png" } && d.server.hits.any { it.path == "/tmdb/t/p/w500/show.png" } })
    }

    @Test fun seriesEpisodesLoadAndFilmPlays() {
        var t = addPortal()
        // Opening the series fetches its episodes; the wait ends when episode iptv-e3002's row
        // takes focus.
        t += d.run("tapid ${card("Neko no Hibi")}\nwait-focus ep_${LocalMedia.hashFor("iptv-e3002")} 8000")
        assertEquals(t, listOf(1, 2), Library.db().episodes("iptv-s201").map { it.episode })
        t += d.run("key BACK\nwait-screen HOME")
        t += d.run("tapid ${card("Mori no Tabi")}\nwait-focus play 8000")
        // The page shows the Japanese title its details brought when it opened.
        assertEquals(t, "森の旅", (d.app.state as MovieDisplayState).page.title)
        t += d.run("tapid play\nwait-screen PLAYER 8000")
        assertEquals(t, "PLAYER", d.app.screen.name)
        // The film URL carries the user and password in its path, in the form Xtream.movieUrl
        // builds.
        assertEquals("${d.server.url}/movie/viewer/secret-pass/101.mp4", LocalMedia.videoUri(LocalMedia.hashFor("iptv-101-1")).toString())
    }
}
