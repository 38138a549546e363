/*
 * Exercises the player end to end through Driver: resume and progress saving, pause, seek and cue
 * stepping, tap gestures, skip intro, the next-episode countdown, settings, sentence cards,
 * dictionary taps, embedded tracks, condensed mode and network failure. Most tests start with
 * play, which signs in, opens Home's Continue card and waits for duration and cues; signedIn and
 * playLocal are the other starts. d is lateinit, so close throws if a test never sets it, and p
 * casts the current state afresh on each read, throwing off the player screen.
 */
package com.jalnonia.player

import com.jalnonia.AnkiHelper
import com.jalnonia.activate
import com.jalnonia.homeCard
import com.jalnonia.peek
import com.jalnonia.sent
import com.jalnonia.signedIn
import com.jalnonia.start.AnkiDroidHost
import com.jalnonia.start.Driver
import com.jalnonia.v2.App
import com.jalnonia.v2.CardAi
import com.jalnonia.v2.DictCard
import com.jalnonia.v2.PlayerState
import com.jalnonia.withDictionary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The player's jobs, from Home's Continue card (River Diary E1 on the stand-in server). */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private lateinit var d: Driver
    private val p get() = d.app.state as PlayerState

    @After fun close() = d.close()

    /** Signs in through the app, optionally leaves a saved position, opens Continue and waits for the media. */
    private fun play(savedMs: Long = 0, dict: Boolean = false) {
        d = Driver()
        if (dict) d.withDictionary()
        d.app.login("demo", "demo-pass") { _, _ -> }
        assertTrue(d.waitFor(15_000) { d.app.lastFocusables.any { it.id == "cw-0" } && d.app.library.any { it.id == "kawa" } })
        // The position is saved through the API before the card opens, so the player resumes from
        // it.
        if (savedMs > 0) d.app.api!!.saveWatchProgress("kawa-s1e1", savedMs, 2000)
        // Home may still be laying out its rows when the first tap lands.
        repeat(3) { if (d.app.screen.name != "PLAYER") d.run("tapid cw-0\nwait-screen PLAYER 5000") }
        // Ready means a known duration and the server's two cues, and with the dictionary two XRT
        // cues as well.
        assertTrue(d.waitFor(20_000) { (d.app.state as? PlayerState)?.durationMs ?: 0 > 0 && p.cues.size == 2 && (!dict || p.xrtCues.size == 2) })
    }

    @Test fun playsResumingAndSavesProgressOnLeaving() {
        play(savedMs = 1500)
        // The saved 1500 ms means playback starts at or past it.
        assertTrue(d.waitFor(3000) { d.app.exoPlayer!!.currentPosition >= 1500 })
        val before = d.server.hits.size
        d.run("wait-focus pl_next_cancel\nkey BACK\nkey BACK")   // the countdown, then the player
        assertEquals("HOME", d.app.screen.name)
        assertTrue(d.waitFor(3000) {
            // Only hits after leaving are searched, for a progress post naming this episode's
            // hash.
            d.server.hits.drop(before).any { it.path == "/api/progress" && String(it.body).contains("\"hash\":\"kawa-s1e1\"") }
        })
    }

    @Test fun pausesSeeksAndStepsThroughServerCues() {
        play()
        d.run("key MEDIA_PLAY_PAUSE")
        assertFalse(d.app.exoPlayer!!.isPlaying)
        d.run("key BUTTON_R2\nms 100")          // next line
        assertEquals("川はきれいだ。", p.currentCue?.text)
        d.run("key BUTTON_L2\nms 100")          // the line before
        assertEquals("今日から日記を書く。", p.currentCue?.text)
        d.run("key BUTTON_R2\nkey MEDIA_REWIND\nms 100")
        assertTrue(d.app.exoPlayer!!.currentPosition < 500)
    }

    /** A tap on the seek bar seeks there and leaves playing or paused as it was; CENTER on the focused bar still toggles. */
    @Test fun tappingTheSeekBarOnlySeeks() {
        play()
        val exo = d.app.exoPlayer!!
        assertTrue(d.waitFor(3000) { exo.isPlaying })
        val bar = d.app.lastFocusables.first { it.id == "pl_seek" }
        d.tap(bar.cx, bar.cy)
        assertTrue(exo.isPlaying)
        // A tap at the bar's centre seeks to half the duration; the 300 ms window allows for
        // playback running on.
        assertTrue(exo.currentPosition in p.durationMs / 2..p.durationMs / 2 + 300)
        d.run("key MEDIA_PLAY_PAUSE")
        d.tap(bar.x + bar.w / 4, bar.cy)
        assertFalse(exo.isPlaying)
        // A tap a quarter of the bar's width from its left edge seeks to a quarter of the
        // duration, within 50 ms, while paused.
        assertEquals(p.durationMs / 4.0, exo.currentPosition.toDouble(), 50.0)
        // DOWN then RIGHT brings focus onto the bar, where CENTER toggles playback again.
        d.run("key DPAD_DOWN\nkey DPAD_RIGHT\nwait-focus pl_seek\nkey DPAD_CENTER")
        assertTrue(exo.isPlaying)
    }

    /** A tap on the picture of a playing episode hides its controls, and the next tap shows them again. */
    @Test fun tappingThePictureHidesAndShowsTheControls() {
        play()
        val exo = d.app.exoPlayer!!
        assertTrue(d.waitFor(3000) { exo.isPlaying })
        val shown = { d.app.lastFocusables.any { it.id == "pl_play" } }
        assertTrue(shown())
        d.tap(540f, 1400f)
        assertFalse(shown())
        assertTrue(exo.isPlaying)
        d.tap(540f, 1400f)
        assertTrue(shown())
    }

    /** River Diary E2 has an intro mark at 4 s on the server: Skip intro shows after 1 s and seeks past it. */
    @Test fun skipIntroSeeksPastTheOpening() {
        play()
        d.run("wait-focus pl_next\ntapid pl_next")
        // pl_next goes straight to E2 without waiting out the countdown.
        assertTrue(d.waitFor(3000) { p.page.episode.hash == "kawa-s1e2" })
        d.run("wait-focus pl_skip\ntapid pl_skip")
        // The intro mark is at 4 s; the 100 ms window allows for playback after the seek.
        assertTrue(d.app.exoPlayer!!.currentPosition in 4000L..4100L)
    }

    @Test fun nextEpisodeCountdownCancelsOrPlaysNow() {
        play()
        // After the cancel, 2.5 s later the player is still on E1.
        d.run("wait-focus pl_next_cancel\ntapid pl_next_cancel\nms 2500")
        assertTrue(p.endingCancelled)
        assertEquals("kawa-s1e1", p.page.episode.hash)
        d.run("key BACK\ntapid cw-0\nwait-screen PLAYER\nwait-focus pl_next\ntapid pl_next")
        assertTrue(d.waitFor(3000) { p.page.episode.hash == "kawa-s1e2" })
    }

    @Test fun settingsPanelChangesSpeedAndSize() {
        play()
        d.run("key MENU\ntapid ps_speed\ntapid ps_size")
        // One press on ps_speed gives 1.25; the download and season rows must sit in the same
        // panel.
        assertEquals(1.25f, d.app.exoPlayer!!.playbackParameters.speed)
        assertTrue(d.app.lastFocusables.any { it.id == "ps_download" } && d.app.lastFocusables.any { it.id == "ps_season" })
        d.run("key BACK\nwait-focus pl_next_cancel\nkey BACK\nkey BACK")
        // PlayerPrefs still holds the speed after the player has been left.
        assertEquals(1.25f, com.jalnonia.v2.PlayerPrefs.load(d.ctx).playbackSpeed)
    }

    @Test fun sentenceCardGoesToAnki() {
        play()
        // The app is granted AnkiDroidHost.PERMISSION before any card is sent.
        shadowOf(d.activity.application).grantPermissions(AnkiDroidHost.PERMISSION)
        // Pausing first holds the current line while BUTTON_Y opens the card editor.
        d.run("key MEDIA_PLAY_PAUSE\nkey BUTTON_Y\nwait-focus ce_create\ntapid ce_create\nwait-toast Card added 5000")
        assertEquals("Card added", com.jalnonia.Diag.toastMsg)
        // The same line again adds nothing.
        d.run("key BUTTON_Y\nwait-focus ce_create\ntapid ce_create\nwait-toast Already 5000")
        assertEquals("Already in Anki", com.jalnonia.Diag.toastMsg)
    }

    /** The server film is an MP4: a pause pressed while it loads holds, it has its own length and ends there, and its line lies on a portrait screen. */
    @Test fun mp4FilmHasItsLengthAndItsLineOnScreen() {
        d = signedIn()
        d.withDictionary()
        d.activate(d.homeCard { it.id == "hoshi" })
        d.run("wait-focus play 10000\ntapid play\nwait-screen PLAYER\nkey MEDIA_PLAY_PAUSE")
        assertTrue(d.waitFor(20_000) { p.durationMs == 2000L && d.app.lastFocusables.any { it.layer == 5 } })
        // The pause pressed while loading held: the position is still under 500 ms.
        assertTrue(d.app.exoPlayer!!.currentPosition < 500)
        val word = d.app.lastFocusables.first { it.layer == 5 }
        // The word's bottom edge must fit within the screen height.
        assertTrue("${word.y}", word.y + word.h <= d.height)
        d.run("key MEDIA_PLAY_PAUSE")
        assertTrue(d.waitFor(5000) { d.app.exoPlayer!!.playbackState == androidx.media3.common.Player.STATE_ENDED })
        // Ending leaves the position at exactly the 2000 ms length.
        assertEquals(2000L, d.app.exoPlayer!!.currentPosition)
    }

    /** A server subtitle with a time no clock can hold is reported, and the film plays on without lines. */
    @Test fun unreadableSubtitleIsReported() {
        d = signedIn()
        // The route replaces this film's subtitle with one whose hour value is beyond Long's
        // range.
        d.server.route("/api/subtitles/hoshi-film/") { ex, _ ->
            com.jalnonia.stubs.StubServer.send(ex, 200, "1\n99999999999999999999:00:00,000 --> 00:00:01,000\n星\n")
        }
        d.activate(d.homeCard { it.id == "hoshi" })
        d.run("wait-focus play 10000\ntapid play\nwait-screen PLAYER")
        // The failure is logged under the tag Oros with player:subs in the message.
        assertTrue(d.waitFor(10_000) { ShadowLog.getLogsForTag("Oros").any { it.msg.contains("player:subs") } })
        assertTrue(p.cues.isEmpty() && p.alive)
    }

    /** With the dictionary, a tapped word opens its card above the line, checked in Anki, and the AI explains it. */
    @Test fun tapWordOpensCardWithAnkiCheckAndAiExplain() {
        play(dict = true)
        shadowOf(d.activity.application).grantPermissions(AnkiDroidHost.PERMISSION)
        d.run("key MEDIA_PLAY_PAUSE\nkey MEDIA_REWIND\nms 100")
        val word = d.app.lastFocusables.first { it.layer == 5 && it.id.startsWith("\u0000tap") }
        d.tap(word.cx, word.cy)
        val term = (p.peek("card") as DictCard.Entry).term
        assertTrue(d.waitFor(5000) { p.ankiCheckResult == 2 })      // not in the deck yet
        // Adding the term straight through d.app.anki and reopening the card moves the check
        // result from 2 to 3.
        d.app.anki.addCard(AnkiHelper.CardData(term, "", "", "", ""), d.app.ankiDeckName)
        // BACK closes the card, so the second tap opens it afresh and checks again.
        d.key("BACK"); d.tap(word.cx, word.cy)
        assertTrue(d.waitFor(5000) { p.ankiCheckResult == 3 })
        d.run("wait-focus pc_ai")
        // A smaller y than the word's puts the AI button above the line.
        assertTrue(d.app.lastFocusables.first { it.id == "pc_ai" }.y < word.y)
        d.run("tapid pc_ai")
        assertTrue(d.waitFor(10_000) { (p.peek("ai") as CardAi).answerShown })
        // The explain request's body carries the card's term as word.
        assertEquals(term, d.sent("POST", "/api/ai/explain").single().getString("word"))
    }

    /** A local MKV whose Japanese track has no sidecar: its cues show while it plays and are kept as one. */
    @Test fun embeddedTrackOfALocalFileShowsAndIsSavedAsSidecar() {
        val root = playLocal()
        d.run("ms 1000")
        // One second in, the cue from the MKV's embedded Japanese track is showing, with no
        // sidecar present.
        assertEquals("こんにちは、世界。", p.currentCue?.text)
        d.run("ms 2500\nkey BACK")
        // Leaving the player writes the track beside the video as Kawa S01E01.ja.
        assertTrue(d.waitFor(5000) { java.io.File(root, "Kawa/Kawa S01E01.ja").isFile })
    }

    /** Condensed mode: once the last line is half a second behind, the player runs at 16×, muted. */
    @Test fun condensedModeSpeedsThroughSilence() {
        // The only line ends at 300 ms, so half a second later, near 800 ms, condensed mode takes
        // over.
        playLocal("Umi", sidecar = "1\n00:00:00,100 --> 00:00:00,300\n短い。\n")
        d.run("key MENU\ntapid ps_condensed\nkey BACK")
        assertTrue(d.waitFor(3000) { d.app.exoPlayer!!.playbackParameters.speed == 16f })
        // Volume 0 is the muting that goes with the 16× speed.
        assertEquals(0f, d.app.exoPlayer!!.volume)
    }

    /** Adds a folder holding the test MKV (and a sidecar) as a series and plays its episode; returns the folder. */
    private fun playLocal(show: String = "Kawa", sidecar: String? = null): java.io.File {
        d = Driver()
        val root = java.io.File(d.ctx.filesDir, "shows")
        // Each call copies the MKV into a new show folder under filesDir; copyTo throws if that
        // file already exists.
        java.io.File("stubs/server-data/media/episode.mkv").copyTo(java.io.File(root, "$show/$show S01E01.mkv"))
        if (sidecar != null) java.io.File(root, "$show/$show S01E01.ja.srt").writeText(sidecar)
        com.jalnonia.local.Library.addSource(com.jalnonia.local.LibraryDb.Source("t-$show", com.jalnonia.local.LibraryDb.Kind.SERIES,
            "folder", "", "", root.path, null, null, "Shows"))
        val ours = { it: com.jalnonia.OrosApi.LibraryItem -> it.type == "series" && it.title == show }
        assertTrue(d.waitFor(10_000) { com.jalnonia.local.Library.items().any(ours) })
        // Opens the series directly instead of through Home, once the scan has listed it.
        d.app.openItem(com.jalnonia.local.Library.items().first(ours))
        assertTrue(d.waitFor(10_000) { d.app.lastFocusables.any { it.id.startsWith("ep_") } })
        d.run("tapid " + d.app.lastFocusables.first { it.id.startsWith("ep_") }.id + "\nwait-screen PLAYER")
        return root
    }

    @Test fun networkErrorsReconnectThenFail() {
        play()
        // A copy of the playing episode with hash gone makes the stream request fail with a bad
        // HTTP status.
        val ep = p.page.episode.copy(hash = "gone")
        d.app.navigate(App.Nav.Player(p.page.item, ep))
        assertTrue(d.waitFor(10_000) { (d.app.state as? PlayerState)?.playerError == "Reconnecting… (1)" })
        // The message counts reconnect attempts; once they run out it becomes the final failure,
        // within 60 s.
        assertTrue(d.waitFor(60_000) { p.playerError == "Playback failed: ERROR_CODE_IO_BAD_HTTP_STATUS" })
    }
}
