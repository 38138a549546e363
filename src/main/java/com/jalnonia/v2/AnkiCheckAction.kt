/*
 * Looks up the term in the named deck and records the outcome in the shared player state as a
 * result code, with the found note's id stored alongside.
 */
package com.jalnonia.v2

import com.jalnonia.AnkiHelper
import com.jalnonia.Diag

internal class AnkiCheckAction(
    private val anki: AnkiHelper,
    private val state: PlayerState,
    private val term: String,
    private val deckName: String,
) : () -> Unit {
    override fun invoke() {
        try {
            if (!anki.isAvailable()) {
                state.ankiCheckResult = 2
                return
            }
            // A null result means no match; exceptions thrown anywhere in the check are reported
            // and also end with code 2.
            val res = anki.findInDeck(term, deckName)
            if (res != null) {
                state.ankiFoundNoteId = res.noteId
                state.ankiCheckResult = 3
            } else {
                state.ankiCheckResult = 2
            }
        } catch (e: Exception) {
            Diag.report("anki:check", e)
            state.ankiCheckResult = 2
        }
    }
}
