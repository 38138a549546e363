/*
 * Checks OrosApi's login, parsing and error rules against a StubServer that serves files from
 * stubs/server-data. Login either returns a client holding a token or throws IOException with a
 * message for the user. That client then round-trips watch and book progress, AI explanations and
 * book downloads. The last test covers the Peaks binary parser and how Config normalises a server
 * address.
 */
package com.jalnonia

import com.jalnonia.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/** The client's parsing and error rules, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OrosApiTest {
    /**
     * JUnit makes a new instance for each test, so each test starts and stops its own server.
     */
    private val server = StubServer(File("stubs/server-data")).start()
    @After fun stop() = server.stop()

    @Test fun loginRefusesWrongPasswordWithReadableMessage() {
        try { OrosApi.login(server.url, "demo", "nope"); fail() }
        catch (e: IOException) { assertEquals("Wrong user name or password", e.message) }
        // Nothing is expected to listen on port 1, so login fails with a reachability message
        // rather than a credentials one.
        try { OrosApi.login("http://127.0.0.1:1", "demo", "demo-pass"); fail() }
        catch (e: IOException) { assertTrue(e.message!!.startsWith("Can't reach")) }
        // A token that the server does not know gets nothing: no-throw members answer null/false.
        val stranger = OrosApi(server.url, "forged")
        assertNull(stranger.fetchSeason("kawa", 1))
        assertFalse(stranger.saveWatchProgress("kawa-s1e1", 1, 2))
        assertNull(stranger.aiStatus())
    }

    @Test fun progressPostedComesBackInSeasonProgressAndContinue() {
        val api = OrosApi.login(server.url, "demo", "demo-pass")
        assertTrue(api.saveWatchProgress("kawa-s1e2", 61_000, 120_000))
        // Progress saved for episode 2 comes back on that episode in the season listing.
        val ep2 = api.fetchSeason("kawa", 1)!!.episodes.single { it.episode == 2 }
        assertEquals(61_000L, ep2.watchProgressMs)
        assertEquals("ja", ep2.subtitles.single().language)
        // An empty url in the season falls back to the server's subtitle path.
        assertEquals(api.subtitleUrl("kawa-s1e2", "ja"), ep2.subtitles.single().url)
        // The duration sent with the progress is returned as well.
        assertEquals(120_000L, api.fetchProgress("kawa").episodes.single { it.episode == 2 }.durationMs)
        val top = api.fetchContinue().first()
        assertEquals("kawa" to 2, top.itemId to top.episode)
        // fraction() is watched time over duration: 61,000 / 120,000 ≈ 0.508.
        assertEquals(61_000f / 120_000f, top.fraction(), 1e-6f)
    }

    @Test fun aiRefusalThrowsFailureWithServerMessage() {
        val api = OrosApi.login(server.url, "demo", "demo-pass")
        assertEquals("stand-in" to "echo-1", api.aiStatus())
        // A word with no sentence is refused, and the Failure carries the server's message.
        try { api.aiExplain(JSONObject().put("word", "雨")); fail() }
        catch (e: Ai.Failure) { assertTrue(e.message!!.startsWith("Nothing to explain")) }
        assertTrue(api.aiExplain(JSONObject().put("word", "雨").put("sentence", "雨が降る")).contains("「雨」"))
    }

    @Test fun bookDownloadStopsWhenCancelledAndDropsThePartFile() {
        val api = OrosApi.login(server.url, "demo", "demo-pass")
        val dest = File.createTempFile("book", ".epub")
        // A cancel check answering false stops the download and removes dest, even though
        // createTempFile had already made it.
        assertFalse(api.downloadBook("tsuki", dest) { false })
        assertFalse(dest.exists())
        assertTrue(api.downloadBook("tsuki", dest) { true })
        // A finished download is exactly the size the book list reports.
        assertEquals(api.fetchBooks().single { it.id == "tsuki" }.sizeBytes, dest.length())
        assertNull(api.fetchBookProgress("kaze"))   // none stored: 404 → null
    }

    @Test fun peaksWireAndConfigUrl() {
        // 4-byte bin width, then one level byte per bin; maxIn takes the loudest bin in range.
        val p = OrosApi.Peaks.parse(byteArrayOf(0, 0, 0, 100, 10, 255.toByte(), 51))!!
        // With bins 100 wide and levels scaled by 255, range 0–150 covers bins 0 and 1, so the
        // loudest is 255/255 = 1; from 200 on only bin 2 counts, 51/255 = 0.2.
        assertEquals(1f, p.maxIn(0, 150), 0f)
        assertEquals(0.2f, p.maxIn(200, 9_999), 1e-6f)
        // A header alone, with no level bytes, parses to null.
        assertNull(OrosApi.Peaks.parse(byteArrayOf(0, 0, 0, 0)))
        Config.serverUrl = "192.168.1.10:8900/"
        // A bare host and port with a trailing slash gains an http scheme and loses the slash.
        assertEquals("http://192.168.1.10:8900", Config.serverUrl)
        assertEquals("192.168.1.10:8900", Config.serverHost)
        Config.serverUrl = "https://oros-server.example/oros"
        // serverHost keeps only the host, dropping scheme and path.
        assertEquals("oros-server.example", Config.serverHost)
    }
}
