/*
 * Runs two end-to-end jobs on a signed-in Driver. The first opens an easy-news article and works
 * its narration player. The second takes a timed JLPT exam whose answers sync to the server and
 * outlast a restart. Both walk the UI by focus-target ids through activate(), then read screen
 * fields with peek() and global objects such as NewsAudio and JlptSync. Each also shows that a
 * screen covered by another and shown again reuses the same atlas corner, by comparing its shelfX
 * before and after.
 */
package com.jalnonia

import android.media.MediaPlayer
import com.jalnonia.start.Driver
import com.jalnonia.v2.App
import com.jalnonia.v2.JlptState
import com.jalnonia.v2.ReaderHeader
import com.jalnonia.v2.ReaderState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NewsJlptJobsTest {
    private lateinit var d: Driver
    @After fun close() = d.close()

    @Test fun newsCardFeedArticleWithRubyImageAndNarration() {
        d = signedIn()
        d.activate(d.homeCard { it.id == "news:easy" })
        assertEquals("NEWS_FEED", d.app.screen.name)
        d.activate("news_easy/n1")
        val r = d.app.state as ReaderState
        // Polls until both paragraphs and laid-out lines exist; on timeout the Driver's status
        // becomes the message.
        check(d.waitFor(10000) { r.paras.isNotEmpty() && r.lines.isNotEmpty() }) { d.status() }
        // Title and paragraphs keep the article's ruby.
        assertEquals("あめ", r.paras.first { it.text.startsWith("雨の日は") }.ruby.first().reading)
        assertTrue((r.peek("header") as ReaderHeader).byline.contains("Easy News"))
        // The header image is either still pending or has already been given its slot.
        check(d.waitFor(5000) { r.headerImgPending.isNotEmpty() || r.peek("headerSlot") != null })
        // Narration: play (a second tap while it loads is ignored), pause, then seek half-way along the bar.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 500) }
        d.tapId("reader_audio")
        // As on a device, the player refuses start() while it prepares.
        shadowOf(NewsAudio.peek("player") as MediaPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        d.tapId("reader_audio")
        check(d.waitFor(5000) { NewsAudio.state == NewsAudio.State.PLAYING }) { "${NewsAudio.state}" }
        assertEquals("news:easy/n1", NewsAudio.trackId)
        d.tapId("reader_audio")
        check(d.waitFor(2000) { NewsAudio.state == NewsAudio.State.PAUSED })
        // The target taken sits sixteen places after the audio button's; tapping its centre seeks
        // half-way, so the position should land near 1000 of 2000 ms.
        val bar = d.app.lastFocusables.let { f -> f[f.indexOfFirst { it.id == "reader_audio" } + 1 + 15] }
        d.tap(bar.cx, bar.cy)
        check(d.waitFor(2000) { NewsAudio.positionMs in 900..1200 }) { "${NewsAudio.positionMs}" }
        d.key("BACK")
        // Leaving the reader stops narration and returns the player to IDLE.
        check(d.waitFor(2000) { NewsAudio.state == NewsAudio.State.IDLE })
        // The News screen, covered by a feed and shown again, packs its covers from the atlas corner again.
        d.run("key BACK\nkey BACK"); d.activate("settings"); d.activate("news")
        check(d.waitFor(5000) { (d.app.state.peek("slots") as Map<*, *>).isNotEmpty() }) { d.status() }
        // shelfX is read only after the covers are packed, so the later comparison measures the
        // same packing.
        val shelf = d.app.state.peek("shelfX")
        d.activate("feed_easy"); d.run("key BACK")
        check(d.waitFor(5000) { (d.app.state.peek("slots") as Map<*, *>).isNotEmpty() }) { d.status() }
        assertEquals(shelf, d.app.state.peek("shelfX"))
    }

    @Test fun jlptListTimedExamAnswersKeptSyncedAndScoredAfterRestart() {
        d = signedIn()
        // Sign-in pulls the answers the server holds: one right answer from another device.
        check(d.waitFor(10000) { !JlptSync.syncing && JlptSync.answer("n5-demo", "vocab-m1-q1") == 1 })
        d.activate("settings"); d.activate("jlpt")
        check(d.waitFor(10000) { (d.app.state.peek("rows") as List<*>).isNotEmpty() })
        // The single exam row already counts the synced answer as one correct.
        assertEquals(1, ((d.app.state.peek("rows") as List<*>).single() as JlptState.Row).score!!.correct)
        d.activate("exam_n5-demo")
        assertEquals("JLPT_EXAM", d.app.screen.name)
        d.activate("blk_start"); d.activate("blk_start")   // answered block: arm, then clear and start
        check(d.waitFor(2000) { JlptSync.attempt("n5-demo", "vocab")?.running == true })
        // Starting the block left no nonzero answer for the exam.
        assertEquals(emptyMap<String, Int>(), JlptSync.answersFor("n5-demo").filterValues { it != 0 })
        // Choice ids read c_, the question key, then the choice; q1 gets choice 1, the value
        // already synced as right, and q2 gets choice 2.
        d.activate("c_vocab-m1-q1_1"); d.activate("c_vocab-m1-q2_2")
        // Answering reached the second question, whose image is fetched from the exam's image
        // path.
        check(d.waitFor(5000) { d.server.hits.any { it.path == "/api/jlpt/exams/n5-demo/images/q2.png" } })
        // Covered by Settings and shown again, the exam packs its fetched images from the atlas corner again.
        check(d.waitFor(5000) { (d.app.state.peek("slots") as Map<*, *>).isNotEmpty() })
        val shelf = d.app.state.peek("shelfX")
        d.app.navigate(App.Nav.Settings); d.run("key BACK")   // as the top bar's settings button does
        check(d.waitFor(5000) { (d.app.state.peek("slots") as Map<*, *>).isNotEmpty() })
        assertEquals(shelf, d.app.state.peek("shelfX"))
        d.activate("blk_submit")
        // Submitting marks the attempt as submitted at once; the upload is awaited just below
        // through pendingCount().
        assertTrue(JlptSync.attempt("n5-demo", "vocab")!!.submitted)
        check(d.waitFor(5000) { JlptSync.pendingCount() == 0 }) { "pending ${JlptSync.pendingCount()}" }
        // Every uploaded progress body is flattened into its rows' qkeys, which must include both
        // answered questions.
        assertTrue(d.sent("POST", "/api/jlpt/progress").flatMap { b -> b.getJSONArray("rows").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("qkey") } } }
            .containsAll(listOf("vocab-m1-q1", "vocab-m1-q2")))
        d.restart()
        d.activate("settings"); d.activate("jlpt")
        check(d.waitFor(10000) { (d.app.state.peek("rows") as List<*>).isNotEmpty() })
        // After the restart the row scores two correct, so the submitted answers outlast the
        // process.
        assertEquals(2, ((d.app.state.peek("rows") as List<*>).single() as JlptState.Row).score!!.correct)
    }
}
