/*
 * Opens Settings through the Driver and checks that each row leads to its screen and back, and
 * that e-ink, language, console and credits behave.
 */
package com.jalnonia.v2

import com.jalnonia.Credits
import com.jalnonia.Lang
import com.jalnonia.start.Driver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 14: the Settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsStateTest {
    private val d = Driver()
    /**
     * Lang.current is global, so it is set back to ja after every test. languageSwitchesTheWords
     * relies on that to see one tap give en.
     */
    @After fun close() { Lang.current = "ja"; d.close() }

    @Test fun eachRowOpensItsScreenAndBackReturns() {
        d.run("tapid settings")
        val rows = mapOf("sources" to SourcesState::class, "downloads" to DownloadsState::class,
            "dictionaries" to DictionariesState::class, "jlpt" to JlptState::class, "news" to NewsState::class,
            "anki_setup" to AnkiSetupState::class, "anki_test" to AnkiTestState::class,
            "glyph_test" to GlyphTestState::class, "credits" to CreditsState::class)
        // The row id is the assertion message, so a failure names the row.
        for ((id, cls) in rows) {
            d.run("tapid $id")
            assertEquals(id, cls, d.app.state::class)
            d.run("key BACK")
            assertEquals(id, SettingsState::class, d.app.state::class)
        }
    }

    @Test fun einkIsKeptAfterRestart() {
        d.run("tapid settings\ntapid eink\nrestart")
        // Both app and rc must hold e-ink after the activity is rebuilt.
        assertTrue(d.app.eink && d.app.rc.eink)
    }

    @Test fun languageSwitchesTheWords() {
        d.run("tapid settings\ntapid language")
        assertEquals("en", Lang.current)
        assertEquals("Settings", Lang.s("settings"))
    }

    @Test fun consoleShowsAndHides() {
        d.run("tapid settings\ntapid console")
        assertTrue(d.app.console)
        d.run("tapid console")
        assertTrue(!d.app.console)
    }

    @Test fun creditsListTheSections() {
        d.run("tapid settings\ntapid credits")
        // There is one focusable per credit entry, each with an id starting with credit_.
        val rows = d.app.lastFocusables.count { it.id.startsWith("credit_") }
        assertEquals(Credits.sections.sumOf { it.entries.size }, rows)
    }
}
