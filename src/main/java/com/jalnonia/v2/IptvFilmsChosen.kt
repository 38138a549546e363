/*
 * Receives the film choice and opens the series dialog. It passes the film answer along to the
 * final confirmation, so nothing is saved yet.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.Xtream

internal class IptvFilmsChosen(
    private val owner: AddContentState,
    private val choose: (String, List<String>, BooleanArray, (BooleanArray?) -> Unit) -> Unit,
    private val series: List<Xtream.Category>,
    private val keptSeries: Set<String>,
    private val db: LibraryDb,
    private val account: Iptv.Account,
    private val films: List<Xtream.Category>,
) : (BooleanArray?) -> Unit {
    override fun invoke(filmKeep: BooleanArray?) {
        // A null answer means the dialog was dismissed; the flow goes back and no category is
        // written.
        if (filmKeep == null) { owner.failBack(""); return }
        val title = Lang.s("series") + ": " + Lang.s("categories")
        val labels = series.map { it.name }
        // Boxes align by index with series, the same order the save task filters by.
        val preS = BooleanArray(series.size) { keptSeries.contains(series[it].id) }
        choose(title, labels, preS, IptvSaveConfirm(owner, db, account, films, series, filmKeep))
    }
}
