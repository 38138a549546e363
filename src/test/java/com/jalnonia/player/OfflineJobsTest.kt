/*
 * Signs in, opens Home's Continue card in the player, then uses its settings panel to download one
 * episode or the whole season, checking the result through Offline and the Downloads screen. d is
 * lateinit and set only in openPlayerSettings, so every test calls that first or the After hook
 * throws.
 */
package com.jalnonia.player

import com.jalnonia.Offline
import com.jalnonia.start.Driver
import com.jalnonia.v2.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads from the player's settings panel, then Settings → Downloads. */
@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {
    private lateinit var d: Driver

    @After fun close() = d.close()

    private fun openPlayerSettings() {
        d = Driver()
        d.app.login("demo", "demo-pass") { _, _ -> }
        assertTrue(d.waitFor(15_000) { d.app.lastFocusables.any { it.id == "cw-0" } && d.app.library.any { it.id == "kawa" } })
        // Home may still be laying out its rows when the first tap lands.
        repeat(3) { if (d.app.screen.name != "PLAYER") d.run("tapid cw-0\nwait-screen PLAYER 5000") }
        d.run("key MENU\nwait-focus ps_download")
    }

    @Test fun downloadsTheEpisodeThenPlaysAndDeletesIt() {
        openPlayerSettings()
        d.run("tapid ps_download\nwait-toast Download started")
        assertTrue(d.waitFor(15_000) { Offline.state("kawa-s1e1") == "done" })
        // Played offline: the player takes the local file, no stream request.
        d.run("key BACK\nwait-focus pl_next_cancel\nkey BACK\nkey BACK\ntapid settings\nwait-focus downloads\ntapid downloads\nwait-focus dl_kawa-s1e1")
        // Stream requests are counted before the local play and compared after, so any new
        // /api/stream/ hit fails the test.
        val streams = d.server.hits.count { it.path.startsWith("/api/stream/") }
        d.run("tapid dl_kawa-s1e1\nwait-screen PLAYER\nms 500")
        assertTrue(d.waitFor(3000) { (d.app.state as? PlayerState)?.durationMs ?: 0 > 0 })
        assertEquals(streams, d.server.hits.count { it.path.startsWith("/api/stream/") })
        // dlx_kawa-s1e1 removes the download; the toast and an empty list confirm it.
        d.run("wait-focus pl_next_cancel\nkey BACK\nkey BACK\nwait-focus dlx_kawa-s1e1\ntapid dlx_kawa-s1e1")
        assertEquals("Deleted River Diary E1", com.jalnonia.Diag.toastMsg)
        assertEquals(emptyList<Offline.Meta>(), Offline.list())
    }

    @Test fun downloadsTheSeason() {
        openPlayerSettings()
        d.run("tapid ps_season\nwait-toast episodes queued")
        assertEquals("2 episodes queued", com.jalnonia.Diag.toastMsg)
        // Two queued episodes give two entries, and totalBytes shows they hold data.
        assertTrue(d.waitFor(15_000) { Offline.list().size == 2 })
        assertTrue(Offline.totalBytes() > 0)
    }
}
