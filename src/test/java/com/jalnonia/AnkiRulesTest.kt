/*
 * Checks how AnkiHelper guesses a slot from a field name, and how AnkiPlacement keeps one field
 * per slot through loading, seeding, placing and export.
 */
package com.jalnonia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnkiRulesTest {

    @Test fun guessSlotOrderDecidesTies() {
        val h = AnkiHelper(RuntimeEnvironment.getApplication())
        // The name rules compete: SentenceReading contains Sentence yet maps to sentence-furigana,
        // Cloze maps to sentence-blank, and an unmatched name gives (empty).
        val got = listOf("SentenceReading", "Sentence", "SentenceAudio", "Back", "Front", "Cloze", "Notes").map(h::guessSlot)
        assertEquals(listOf("sentence-furigana", "sentence", "audio", "definition", "word", "sentence-blank", "(empty)"), got)
    }

    @Test fun placementKeepsOneSlotPerField() {
        val p = AnkiPlacement(listOf("Front", "Back", "Extra"))
        p.loadFieldMap(mapOf("Back" to "definition", "Extra" to "definition", "Gone" to "word"))
        // First field in fields order wins a shared slot; unknown saved fields are dropped.
        assertEquals("Back", p.fieldFor("definition"))
        assertEquals(AnkiPlacement.NOWHERE, p.fieldFor("word"))
        // Seeding fills empty slots only, never a claimed field.
        p.seed { if (it == "Front") "word" else "definition" }
        assertEquals("Front", p.fieldFor("word"))
        assertEquals("Back", p.fieldFor("definition"))
        // Moving a field vacates its old slot; unknown fields and slots are ignored; NOWHERE clears.
        p.place("sentence", "Front")
        p.place("jlpt", "Missing"); p.place("nope", "Extra")
        p.place("definition", AnkiPlacement.NOWHERE)
        // Front gave up word for sentence, and definition was cleared, so Back and Extra export as
        // (empty).
        assertEquals(mapOf("Front" to "sentence", "Back" to "(empty)", "Extra" to "(empty)"), p.toFieldMap())
        // Every slot except sentence is now without a field.
        assertEquals(AnkiPlacement.SLOT_KEYS - "sentence", p.unplaced())
    }
}
