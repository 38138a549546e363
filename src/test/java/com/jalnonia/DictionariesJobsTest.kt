/*
 * Drives the Settings → Dictionaries screen through a scripted Driver and checks the install job
 * DictInstall, the pack registry DictPacks and the ReadingLayer switch. Each test first calls
 * open(), which taps its way to the screen, and then taps rows by id. install() taps the core row
 * and starts the job. It then busy-polls DictInstall.state, recording each new state class name
 * until the job stops or two minutes pass. DictInstall, DictPacks and ReadingLayer are read
 * directly as global objects right after the Driver acts.
 */
package com.jalnonia

import com.jalnonia.jp.builder.DictSources
import com.jalnonia.start.Driver
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings → Dictionaries: install, failure and retry, the engine switch, series packs, remove all. */
@RunWith(RobolectricTestRunner::class)
class DictionariesJobsTest {
    private lateinit var d: Driver
    /**
     * Every test must assign d through open() so that this teardown has a Driver to close.
     */
    @After fun close() = d.close()

    private fun open(driver: Driver = Driver()) {
        d = driver
        d.run("tapid settings\ntapid dictionaries")
    }

    /** Taps the dictionary row, runs the job and returns the install states seen until it ends. */
    private fun install(): List<String> {
        d.run("tapid core")
        // The state before the job starts is recorded first, so the list opens with the queued
        // state.
        val seen = mutableListOf(DictInstall.state.javaClass.simpleName)
        d.run("job")
        val end = System.currentTimeMillis() + 120_000
        while (DictInstall.isRunning() && System.currentTimeMillis() < end)
            // Only changes are appended, so a state held over many polls appears once; a state
            // shorter than one poll can go unseen.
            DictInstall.state.javaClass.simpleName.let { if (it != seen.last()) seen += it }
        // The final state is appended even when it equals the last one, which is why callers apply
        // distinct() or last().
        seen += DictInstall.state.javaClass.simpleName
        return seen
    }

    @Test fun installGoesWaitingDownloadingBuildingReady() {
        open()
        // A run killed after a whole download but before its check left the part file behind.
        File("stubs/server-data/dict/word_jlpt.json").copyTo(File(d.app.context.filesDir, "dict-sources/word_jlpt.json.part"))
        val seen = install().distinct()
        assertEquals(listOf("Queued", "Downloading", "Building", "Done"), seen)
        assertTrue(DictPacks.ready() && DictInstall.installed())
        assertTrue(DictSources.all.all { s -> d.server.hits.any { it.path == "/dict/${s.file}" } })
        // The working sources folder is removed once the build ends.
        assertFalse(File(d.app.context.filesDir, "dict-sources").exists())
        // The first candidate for the span of 食べた has the base form 食べる, so lookups go through the
        // built dictionary.
        assertEquals("食べる", ReadingLayer.slices("x")!!.enumerate("食べた", 0, 3).first().base)
    }

    @Test fun badChecksumFailsWithReasonThenRetryInstalls() {
        open()
        DictSources.all = DictSources.all.map { if (it.file == "word_jlpt.json") it.copy(sha256 = "0".repeat(64)) else it }
        assertEquals("Failed", install().last())
        // The failure reason names the file whose download did not verify.
        assertEquals("word_jlpt.json: download does not match its checksum", (DictInstall.state as DictInstall.State.Failed).reason)
        assertFalse(DictPacks.ready())
        DictSources.base = "${d.server.url}/dict"   // the source is right again: retry from the same row
        assertEquals("Done", install().last())
        assertTrue(DictPacks.ready())
    }

    @Test fun engineSwitchOffThenOnAsksForTheDictionary() {
        open()
        d.run("tapid engine")
        assertFalse(ReadingLayer.enabled)
        assertFalse(d.app.context.getSharedPreferences("player_prefs", 0).getBoolean("reading_engine_local", true))
        d.run("tapid engine")
        assertTrue(ReadingLayer.enabled)
        // Turning the engine back on queues the install rather than leaving it idle.
        assertEquals(DictInstall.State.Queued, DictInstall.state)
    }

    @Test fun seriesPacksFromTheServerDownloadAndDelete() {
        open(signedIn())
        // The manifest state becomes the failure message, so a stuck manifest load shows why.
        check(d.waitFor(10000) { DictPacks.packs().size == 5 }) { DictPacks.manifestState }
        d.run("frames 2\ntapid get_all")
        check(d.waitFor(10000) { DictPacks.packs().all { it.source == "device" || DictPacks.state(it.id) == DictPacks.State.Ready } })
        // After get_all, the terms from the series packs are counted by series id.
        assertEquals(2, ReadingLayer.seriesDictTerms("nekomachi"))
        d.run("frames 2\ntapid pack_dict-hoshizora")
        assertEquals(DictPacks.State.Missing, DictPacks.state("dict-hoshizora"))
        // The pack list request carried the signed-in token as a Bearer header.
        assertTrue(d.server.hits.any { it.path == "/api/dict/packs" && it.auth == "Bearer ${d.app.api!!.token}" })
    }

    @Test fun removeAllDeletesThePacksAndStopsTheEngine() {
        open(signedIn())   // the row sits below the series list
        // A full install runs first, so delete_all has packs, an installed dictionary and stored
        // bytes to remove.
        install()
        d.run("frames 2\ntapid delete_all")
        assertFalse(ReadingLayer.enabled)
        assertFalse(DictPacks.ready() || DictInstall.installed())
        assertEquals(0L, DictPacks.installedBytes())
    }
}
