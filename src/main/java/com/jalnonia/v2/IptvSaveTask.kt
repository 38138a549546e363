/*
 * Keeps only the ticked categories, saves them for the account, and scans the returned rows, with
 * IptvSaveResult as the completion callback.
 */
package com.jalnonia.v2

import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.Xtream

internal class IptvSaveTask(
    private val db: LibraryDb,
    private val account: Iptv.Account,
    private val films: List<Xtream.Category>,
    private val series: List<Xtream.Category>,
    private val filmKeep: BooleanArray,
    private val seriesKeep: BooleanArray,
    private val owner: AddContentState,
) : () -> Unit {
    override fun invoke() {
        // Each keep array must be at least as long as its category list, or indexing throws.
        val keptFilms = films.filterIndexed { i, _ -> filmKeep[i] }
        val keptSeries = series.filterIndexed { i, _ -> seriesKeep[i] }
        val rows = Iptv.save(db, account, keptFilms, keptSeries)
        Library.scanInOrder(rows, IptvSaveResult(owner, db))
    }
}
