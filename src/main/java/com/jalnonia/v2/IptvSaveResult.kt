/*
 * Receives the scan results after an IPTV save and shows either the first failure or a summary of
 * stored titles.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryScanner

internal class IptvSaveResult(
    private val owner: AddContentState,
    private val db: LibraryDb,
) : (List<LibraryScanner.State>) -> Unit {
    override fun invoke(results: List<LibraryScanner.State>) {
        // Only the first Failed result is shown; any later ones are ignored.
        val failed = results.filterIsInstance<LibraryScanner.State.Failed>().firstOrNull()
        if (failed != null) owner.failBack(failed.reason)
        else {
            owner.doneTitle = "IPTV"
            // Counts are read back from db per kind rather than taken from the scan states.
            owner.doneLine = Lang.s("movies") + ": " + db.iptvTitles(Iptv.MOVIES_ID).size +
                "  ·  " + Lang.s("series") + ": " + db.iptvTitles(Iptv.SERIES_ID).size
            owner.doneIsError = false
            owner.replaceTop(AddContentState.Step.DONE)
        }
    }
}
