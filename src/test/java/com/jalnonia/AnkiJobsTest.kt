/*
 * Runs the Anki setup wizard and the Anki test screen end to end under Robolectric, using Driver's
 * script commands. The checks go against AnkiStore, the saved preferences and the Driver's server,
 * whose recorded hits show what the app sent. Each test builds its own Driver into d, and close
 * releases it afterwards. setupField and the peek calls read screen state directly instead of
 * going through the UI.
 */
package com.jalnonia

import android.content.Context
import com.ichi2.anki.api.AnkiStore
import com.jalnonia.start.AnkiDroidHost
import com.jalnonia.start.Driver
import com.jalnonia.v2.AnkiSetupState
import com.jalnonia.v2.AnkiTestState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnkiJobsTest {
    private lateinit var d: Driver
    @After fun close() = d.close()

    /**
     * Creates the Driver and grants the AnkiDroid permission, so tests that use it never see the
     * permission prompt.
     */
    private fun granted() = Driver().also { d = it; shadowOf(it.activity.application).grantPermissions(AnkiDroidHost.PERMISSION) }

    /**
     * Casts the current state, so it works only while the setup screen is showing.
     */
    private fun setupField(name: String): Any? = (d.app.state as AnkiSetupState).peek(name)

    private val openSetup = "tapid settings\nwait-focus anki_setup\ntapid anki_setup\n"

    @Test fun setupSavesDeckNoteTypeAndFieldsAndPushesThem() {
        granted()
        var signedIn = false
        // Signing in first lets the saved setup reach the server as a PUT to /settings.
        d.app.login("demo", "demo-pass") { ok, _ -> signedIn = ok }
        check(d.waitFor(10000) { signedIn })
        // Picks deck opt_0 and note type opt_1, then presses Next once per slot in
        // AnkiPlacement.SLOTS to reach the test step.
        val out = d.run(openSetup + """
            wait-focus opt_0
            tapid opt_0        # deck Default
            tapid wiz_next
            wait-focus opt_1
            tapid opt_1        # note type Basic
            tapid wiz_next
            wait-focus opt_2   # its fields: Nowhere, Front, Back
        """ + "tapid wiz_next\n".repeat(AnkiPlacement.SLOTS.size) + "wait-focus test")
        val p = d.ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        val setup = d.app.state
        // Done is pressed while AnkiDroid is still adding the test card: the saved setup stays.
        val saved = synchronized(AnkiStore.get()) {
            d.run("tapid test")
            check(d.waitFor(5000) { p.getString("anki_model", "") == "Basic" })
            d.run("tapid wiz_next\nwait-toast Anki setup saved")
        }
        check(d.waitFor(5000) { setup.peek("testStatus") != "…" }); Thread.sleep(300)   // and its finally has run
        // The last non-blank line of the run must show both the Settings screen and the toast.
        // Both outputs go into the failure message.
        assertTrue(out + saved, saved.lines().last { it.isNotBlank() }.let { "screen=SETTINGS" in it && "toast=Anki setup saved" in it })
        assertEquals("Default", d.app.ankiDeckName)
        assertEquals("Basic", p.getString("anki_model", ""))
        // The saved map names only Front and Back; the Nowhere field gets no entry.
        assertEquals("""{"Front":"word","Back":"definition"}""", p.getString("anki_map", ""))
        check(d.waitFor(5000) { d.server.hits.any { it.method == "PUT" && it.path.endsWith("/settings") } })
        val sent = JSONObject(String(d.server.hits.last { it.method == "PUT" && it.path.endsWith("/settings") }.body))
        assertEquals("Basic", sent.getJSONObject("settings").getString("anki_model"))
    }

    @Test fun testCardIsAddedWithImageAndAudioThenAlreadyExists() {
        granted()
        d.run(openSetup + """
            wait-focus opt_0
            tapid wiz_next     # deck stays Oros Mining
            wait-focus opt_1
            tapid wiz_next     # built-in note type: straight to review
            wait-focus test
            tapid test
        """)
        // If the wait times out, the lambda reports the status that was actually reached.
        check(d.waitFor(10000) { setupField("testStatus").toString().startsWith("✓ 人気 added to Oros Mining") }) { setupField("testStatus").toString() }
        val store = AnkiStore.get()
        val note = store.notes().single()
        assertEquals("人気", note.fields[0])
        // The note has the word in its first field, one image field and one sound field, and its
        // single card sits in Oros Mining.
        assertTrue(note.fields.any { it.startsWith("<img src=\"") } && note.fields.any { it.startsWith("[sound:") })
        assertEquals("Oros Mining", store.decks()[store.cardsOf(note.id).single().deckId])
        // The front keeps the furigana hidden; only the back shows it.
        assertTrue(store.models().single { it.name == AnkiHelper.MODEL_NAME }.css.contains("rt {\n  visibility: hidden;"))
        // Adding the same word a second time must be reported as already existing and must leave
        // exactly one note.
        d.run("tapid test")
        check(d.waitFor(10000) { setupField("testStatus").toString().startsWith("already exists") }) { setupField("testStatus").toString() }
        assertEquals(1, store.notes().size)
    }

    @Test fun withoutAnkiDroidThenWithoutPermissionShowMessageAndRetry() {
        d = Driver()
        // Plain Driver() grants nothing, so after AnkiDroid is reinstalled, retry fails on the
        // permission until the allow command runs.
        AnkiDroidHost.uninstall(d.ctx)
        d.run(openSetup + "wait-focus retry")
        assertEquals("AnkiDroid is not installed", setupField("loadError"))
        AnkiDroidHost.install(d.ctx)
        d.run("tapid retry")
        check(d.waitFor(5000) { setupField("loadError").toString().startsWith("AnkiDroid permission needed") })
        d.run("allow\ntapid retry\nwait-focus opt_0")
        assertEquals(listOf("Default"), setupField("decks"))
    }

    @Test fun keysWalkALongDeckListToItsEnd() {
        granted()
        // Together with Default the list holds 31 decks, so thirty DPAD_DOWN steps from opt_0,
        // each given 20 frames, must land on the last option.
        repeat(30) { AnkiStore.get().addDeck("Deck %02d".format(it)) }
        d.run(openSetup + "wait-focus opt_0\ntapid opt_0\n" + "key DPAD_DOWN\nframes 20\n".repeat(30))
        assertEquals("opt_30", d.app.focusManager.focusedId)
    }

    @Test fun ankiTestScreenListsNoteTypesDecksDuplicatesAndCards() {
        granted()
        assertTrue(d.app.anki.addCard(AnkiHelper.CardData("飲む", "のむ", "to drink", "水を飲む", "test")) is AnkiHelper.Result.Success)
        d.run("tapid settings\nwait-focus anki_test\ntapid anki_test")
        lateinit var lines: List<String>
        // Polls the screen's lines until the closing marker appears, keeping the latest copy for
        // the checks.
        check(d.waitFor(5000) { lines = (d.app.state as AnkiTestState).peek("lines") as List<String>; "=== Test Complete ===" in lines })
        val text = lines.joinToString("\n")
        val deckId = AnkiStore.get().decks().entries.single { it.value == "Oros Mining" }.key
        // Both note types and both decks must be listed, the 飲む card must be found once with its
        // card name and deck id, and 食べる must have no match.
        for (want in listOf("Models (2):", "OK: model 'Oros Sentences' id=", "Decks (2):", "Target deck: 'Oros Mining' → id=$deckId",
                "--- Search: '飲む' ---\n  1 dupe(s) found", "card_name=Card 1", "deck_id=$deckId", "--- Search: '食べる' ---\n  no dupes found"))
            assertTrue(text, want in text)
    }
}
