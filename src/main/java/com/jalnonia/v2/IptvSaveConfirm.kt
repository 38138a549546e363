/*
 * Receives the series choice and, if both answers exist, starts the save on a background thread.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.Xtream
import kotlin.concurrent.thread

internal class IptvSaveConfirm(
    private val owner: AddContentState,
    private val db: LibraryDb,
    private val account: Iptv.Account,
    private val films: List<Xtream.Category>,
    private val series: List<Xtream.Category>,
    private val filmKeep: BooleanArray,
) : (BooleanArray?) -> Unit {
    override fun invoke(seriesKeep: BooleanArray?) {
        if (seriesKeep == null) { owner.failBack(""); return }
        // Set before the thread starts so the working line is up while saving and scanning run.
        owner.workingLine = Lang.s("adding")
        thread(name = "add-iptv-save", block = IptvSaveTask(db, account, films, series, filmKeep, seriesKeep, owner))
    }
}
