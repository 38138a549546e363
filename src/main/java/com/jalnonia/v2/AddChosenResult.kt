/*
 * Turns the scanner's final state for a chosen source into the done screen's title and line, or
 * sends the flow back with a failure reason.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryScanner

internal class AddChosenResult(
    private val owner: AddContentState,
    private val chosen: AddContentState.Chosen,
    private val kind: LibraryDb.Kind,
) : (LibraryScanner.State) -> Unit {
    override fun invoke(st: LibraryScanner.State) {
        // Cleared before the state is inspected, so no outcome leaves a scan marked as running.
        owner.scanningId = null
        when (st) {
            is LibraryScanner.State.Done -> {
                // A replacement shows the chosen label as the title and no label prefix on the
                // line; a new addition shows the "added" title with a "label: " prefix.
                owner.doneTitle = if (owner.replacing != null) chosen.label else Lang.s("added")
                owner.doneLine = (if (owner.replacing == null) chosen.label + ": " else "") +
                    when (kind) {
                        LibraryDb.Kind.SERIES -> String.format(Lang.s("found_series"), st.series, st.episodes)
                        LibraryDb.Kind.MOVIES -> String.format(Lang.s("found_films"), st.series)
                        LibraryDb.Kind.BOOKS -> String.format(Lang.s("found_books"), st.books)
                    }
                // Any state other than Done or Failed goes back through failBack with an empty
                // reason.
                owner.doneIsError = false
                owner.replaceTop(AddContentState.Step.DONE)
            }
            is LibraryScanner.State.Failed -> owner.failBack(st.reason)
            else -> owner.failBack("")
        }
    }
}
