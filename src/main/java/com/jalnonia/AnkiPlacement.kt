package com.jalnonia

import org.json.JSONObject

/**
 * Maps each Player **slot** (what Player would mine) to the Anki **field** that receives it.
 * A field fills one slot or none, and a slot has at most one field.
 */
class AnkiPlacement(private val fields: List<String>) {

    /** One mining slot: the key stored in a preset, the line the picker asks, and what goes in it. */
    data class Slot(val key: String, val question: String, val sample: String)

    /**
     * Every slot key is present from the start, so a key missing here means an unknown slot.
     */
    private val placement = LinkedHashMap<String, String>()
        .apply { SLOTS.forEach { put(it.key, NOWHERE) } }

    /** The field this slot goes into, or [NOWHERE]. */
    fun fieldFor(slot: String): String = placement[slot] ?: NOWHERE

    /** The slot this field currently fills, or null — a field is in one place or none. */
    fun slotIn(field: String): String? =
        placement.entries.firstOrNull { it.value == field }?.key

    /** The slots nothing fills yet. */
    fun unplaced(): List<String> = SLOT_KEYS.filter { placement[it] == NOWHERE }

    /** One job per field: a field fills one slot or nowhere. Moving it moves it. */
    fun place(slot: String, field: String) {
        // Unknown slots and fields outside this note's field list are ignored without error.
        if (slot !in placement) return
        if (field != NOWHERE && field !in fields) return
        // Moving a field vacates its old slot, keeping each field in at most one slot.
        if (field != NOWHERE) slotIn(field)?.let { if (it != slot) placement[it] = NOWHERE }
        placement[slot] = field
    }

    /** Adopt a SAVED field → slot map. */
    fun loadFieldMap(fieldToSlot: Map<String, String>) {
        for (slot in SLOTS) {
            // When several saved fields name the same slot, the first in fields order wins. Saved
            // fields not in fields are dropped, and slots nothing names become unplaced.
            placement[slot.key] = fields.firstOrNull { fieldToSlot[it] == slot.key } ?: NOWHERE
        }
    }

    /** Fills each empty slot with the first unclaimed field that [guess] assigns to it. */
    fun seed(guess: (field: String) -> String) {
        for (slot in SLOTS) {
            // Filled slots keep their field; seeding never overrides a placement.
            if (placement[slot.key] != NOWHERE) continue
            // Slots fill in SLOTS order, so an earlier slot claims a field first and a later slot
            // cannot take it.
            fields.firstOrNull { slotIn(it) == null && guess(it) == slot.key }
                ?.let { placement[slot.key] = it }
        }
    }

    /** Every field mapped to the slot it fills, or to [EMPTY]. */
    fun toFieldMap(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Filling every field first keeps fields order in the result and keeps unplaced fields in
        // it.
        for (f in fields) out[f] = EMPTY
        for ((slot, field) in placement) if (field != NOWHERE) out[field] = slot
        return out
    }

    /** The field map as a JSON object. */
    fun toJson(): String = JSONObject().apply {
        for ((f, slot) in toFieldMap()) put(f, slot)
    }.toString()

    companion object {
        // Marks a slot with no field; passing it to place() clears that slot.
        const val NOWHERE = ""
        /** The target [toFieldMap] gives a field that fills no slot. */
        const val EMPTY = "(empty)"

        /** Every mining slot Player offers. */
        val SLOTS = listOf(
            Slot("word", "The word, without furigana", "人気"),
            Slot("reading", "The word, with furigana", "人気[にんき]"),
            Slot("sentence", "The sentence", "彼女は人気がある"),
            Slot("sentence-furigana", "The sentence, with furigana", "彼女[かのじょ]は 人気[にんき]がある"),
            Slot("sentence-blank", "The sentence, word blanked out", "彼女は___がある"),
            Slot("sentence-translation", "The sentence translation (coming)", "She is popular"),
            Slot("definition", "The definition", "popularity; public favor"),
            Slot("jlpt", "The JLPT level of the word", "N3"),
            Slot("audio", "The audio clip", "[sound:…]"),
            Slot("screenshot", "The screenshot", "<img>"),
            Slot("source", "The source (series · episode)", "Running Man E12"),
        )

        val SLOT_KEYS = SLOTS.map { it.key }

        /** The question a slot is asked under, by its stored key. */
        fun question(slot: String): String? = SLOTS.firstOrNull { it.key == slot }?.question
    }
}
