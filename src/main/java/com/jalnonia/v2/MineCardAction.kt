/*
 * Adds a prepared card to Anki and records the outcome in the reader's mine state: 2 with "A" for
 * added or already present, 3 with "!" for any other result or an exception, each with a toast.
 */
package com.jalnonia.v2

import com.jalnonia.AnkiHelper
import com.jalnonia.Diag

/** mine-card tap handler: adds the card to Anki and records the outcome in the mine state. */
internal class MineCardAction(private val app: App, private val data: AnkiHelper.CardData, private val state: ReaderState, private val c: DictCard.Entry) : () -> Unit {
    override fun invoke() {
        try {
            // A duplicate counts as done, like success; every other result counts as a failure.
            when (val r = app.anki.addCard(data, app.ankiDeckName)) {
                is AnkiHelper.Result.Success -> {
                    state.mineState = 2; state.mineMsg = "A"
                    Diag.toast("Card added: ${c.term}")
                }
                is AnkiHelper.Result.Duplicate -> { state.mineState = 2; state.mineMsg = "A"; Diag.toast("Already in Anki: ${c.term}") }
                else -> { state.mineState = 3; state.mineMsg = "!"; Diag.report("anki:mine", null, "reader result=$r", toast = "Anki card failed: $r") }
            }
        } catch (e: Exception) { state.mineState = 3; state.mineMsg = "!"; Diag.report("anki:mine", e, toast = "Anki card failed: ${e.javaClass.simpleName}") }
    }
}
