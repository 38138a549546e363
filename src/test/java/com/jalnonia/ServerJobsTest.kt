/*
 * Checks the app's use of the user's own server through the UI. Each test builds a Driver, either
 * by walking the add-content flow with a password or through signedIn(). It then reads the app's
 * state, its saved preferences and the server's log of hits. Sign-in must keep the token and user
 * name and send the token on every later call. Sign-out must clear Home's server rows. The Home
 * rows, pull-to-refresh, a movie page and a series page must load what the server holds.
 */
package com.jalnonia

import android.content.Context
import com.jalnonia.start.Driver
import com.jalnonia.v2.LocalSeriesState
import com.jalnonia.v2.MovieDisplayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's own server: sign in/out, Home's server rows, a movie page and a series' episodes. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var d: Driver
    @After fun close() = d.close()

    /** Home → Settings → Library sources → Add → Oros Home Server → address → credentials. */
    private fun signInThroughAddContent(pass: String): String {
        d = Driver()
        // The script walks Settings → sources → add → server, types the host without its scheme,
        // logs in and pauses 300 ms; the wait then ends on either a success line or a note.
        return d.run("""
            tapid settings
            tapid sources
            tapid add
            tapid where_server
            answer ${d.server.url.removePrefix("http://")}
            login demo $pass
            ms 300
        """.trimIndent()).also { d.waitFor(10000) { d.app.state.peek("doneLine") != "" || d.app.state.peek("note") != "" } }
    }

    @Test fun signInKeepsTokenAndUserThenSourcesShowsSignedIn() {
        signInThroughAddContent("demo-pass")
        assertEquals(Lang.s("connected_to", Config.serverHost), d.app.state.peek("doneLine"))
        val api = d.app.api!!
        val prefs = d.ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        // The token and user name are kept in player_prefs.
        assertEquals(api.token, prefs.getString("login_token", null))
        assertEquals("demo", prefs.getString("login_user", null))
        // Every later call carries the token.
        check(d.waitFor(10000) { d.server.hits.any { it.path == "/api/library" } })
        // Every request but the login itself carries the token as a Bearer header.
        assertTrue(d.server.hits.filter { it.path != "/api/login" }.all { it.auth == "Bearer ${api.token}" })
    }

    @Test fun wrongPasswordShowsTheServersMessageAndStaysSignedOut() {
        signInThroughAddContent("wrong")
        assertEquals("Wrong user name or password", d.app.state.peek("note"))
        assertNull(d.app.api)
    }

    @Test fun signOutFromSourcesRemovesServerRows() {
        d = signedIn()
        // Waits until the series card is on Home, so sign-out removes rows that were really shown.
        d.homeCard { it.id == "kawa" }
        d.activate("settings"); d.activate("sources"); d.activate("server"); d.activate("signout")
        assertNull(d.app.api)
        assertTrue(d.app.library.isEmpty() && d.app.serverBooks.isEmpty())
        d.run("key BACK\nkey BACK\nkey BACK")
        assertEquals("HOME", d.app.screen.name)
        val feeds = d.app.state.peek("feeds") as List<*>
        // Server rows have ids starting with srv-, and none may remain.
        assertTrue(feeds.none { (it!!.peek("id") as String).startsWith("srv-") })
    }

    @Test fun homeShowsServerRowsWithCoversAndContinue() {
        d = signedIn()
        val rows = listOf("srv-series", "srv-movies", "srv-podcasts", "srv-books")
        check(d.waitFor(5000) { (d.app.state.peek("feeds") as List<*>).map { it!!.peek("id") }.containsAll(rows) }) { d.status() }
        // Covers for the series, movie and podcast items are already in the cover store.
        assertTrue(listOf("hoshi", "kawa", "yama").all { d.app.coverStore.has(it) })
        check(d.waitFor(5000) { d.server.hits.any { it.path == "/api/books/tsuki/cover" } })
        // The Continue row: the half-watched first episode of the series.
        check(d.waitFor(10000) { d.app.lastFocusables.any { it.id == "cw-0" } }) { d.status() }
        // Continue holds only the half-watched first episode of kawa.
        assertEquals("kawa" to 1, d.app.continueEntries.single().let { it.itemId to it.episode })
    }

    @Test fun pullToRefreshFetchesTheLibraryAgain() {
        d = signedIn()
        d.homeCard { it.id == "kawa" }
        val before = d.server.hits.count { it.path == "/api/library" }
        // Dragging down from near the top of Home pulls to refresh.
        d.drag(500f, 300f, 500f, 1100f)
        check(d.waitFor(10000) { d.server.hits.count { it.path == "/api/library" } > before && !d.app.refreshing }) { d.status() }
        // The refresh asks for the library with refresh=1, and Continue is fetched again as well.
        assertEquals("refresh=1", d.server.hits.last { it.path == "/api/library" }.query)
        assertTrue(d.server.hits.count { it.path == "/api/continue" } >= 2)
    }

    @Test fun movieCardOpensPageWithTitleSynopsisAndResume() {
        d = signedIn()
        // Progress is saved before opening, so the page can resume at 65,000 ms.
        d.app.api!!.saveWatchProgress("hoshi-film", 65_000, 120_000)
        d.activate(d.homeCard { it.id == "hoshi" })
        check(d.waitFor(10000) { d.app.state is MovieDisplayState }) { d.status() }
        val s = d.app.state as MovieDisplayState
        // Title and synopsis in the app's language (Japanese by default).
        assertEquals("星の道" to "少女が星を見に海まで歩く。", s.page.title to s.page.synopsis)
        assertEquals("hoshi-film", s.page.film!!.hash)
        check(d.waitFor(5000) { s.resumeMs == 65_000L })
        assertEquals("MOVIE", d.app.screen.name)
    }

    @Test fun seriesCardListsEpisodesFromTheServer() {
        d = signedIn()
        d.activate(d.homeCard { it.id == "kawa" })
        // The server series opens in the same screen state as a local series.
        assertTrue(d.app.state is LocalSeriesState)
        check(d.waitFor(10000) { d.app.lastFocusables.any { it.id == "ep_kawa-s1e2" } }) { d.status() }
        assertTrue(d.app.lastFocusables.any { it.id == "ep_kawa-s1e1" })
        // Episodes come from the season-1 request to the server.
        assertTrue(d.server.hits.any { it.path == "/api/library/kawa/seasons/1" })
    }
}
