/*
 * Starts the IPTV category choice. It checks the account and fetches film and series categories,
 * then opens the film dialog. The handler passed to that dialog carries everything the series
 * dialog needs.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library

internal class IptvCategoriesLoad(
    private val account: Iptv.Account,
    private val owner: AddContentState,
    private val choose: (String, List<String>, BooleanArray, (BooleanArray?) -> Unit) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val cats = try {
            Iptv.check(account)
            Iptv.categories(account)
        } catch (e: Exception) {
            // Iptv.Failure is not reported to Diag; both kinds of error end in failBack with
            // "IPTV: " and the message, or the class name when the message is null.
            if (e !is Iptv.Failure) Diag.report("add:iptv", e)
            owner.failBack("IPTV: " + (e.message ?: e.javaClass.simpleName)); return
        }
        val (films, series) = cats
        val db = Library.db()
        // Categories already stored for each kind are pre-checked, so reopening the choice shows
        // the current selection.
        val keptFilms = db.iptvCategories(Iptv.MOVIES_ID).map { it.id }.toSet()
        val keptSeries = db.iptvCategories(Iptv.SERIES_ID).map { it.id }.toSet()
        // VOD primero, series después — sin escribir nada hasta confirmar las dos
        val title = Lang.s("movies") + ": " + Lang.s("categories")
        val labels = films.map { it.name }
        val preF = BooleanArray(films.size) { keptFilms.contains(films[it].id) }
        choose(title, labels, preF, IptvFilmsChosen(owner, choose, series, keptSeries, db, account, films))
    }
}
