package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.local.Library

/**
 * Full library refresh. The finally block clears refreshing on every exit, including a null api or
 * an interrupt.
 */
internal class RefreshLibraryTask(
    private val iptv: Boolean,
    private val app: App,
    private val api: OrosApi?,
) : () -> Unit {

        override fun invoke() {
            try {
            if (iptv) Library.refreshIptv()?.let { Diag.toast(it) }
            app.libraryRevision++
            val orosApi = api ?: return
            val fresh = try {
                orosApi.fetchLibrary(true)
            } catch (e: Exception) {
                Diag.report("refresh:library", e)
                // A failed fetch becomes an empty list, so the current library stays.
                emptyList()
            }
            // Re-fetch succeeded — adopt it. An empty result keeps the
            // current library.
            if (fresh.isNotEmpty()) {
                app.library = fresh
                app.libraryRevision++
            }
            app.serverBooks = try {
                orosApi.fetchBooks()
            } catch (e: Exception) {
                Diag.report("refresh:books", e)
                // On failure the previous server book list is kept.
                app.serverBooks
            }
            // Fetch covers and keep those whose id is in the library.
            val ids = app.library.map { it.id }
            // Up to three attempts; an empty map waits a little longer
            // before each retry.
            var covered = 0
            for (attempt in 1..3) {
                val covers = try {
                    orosApi.fetchLibraryCovers()
                } catch (e: Exception) {
                    Diag.report("covers", e)
                    emptyMap()
                }
                if (covers.isNotEmpty()) {
                    // Stores are emptied only once new covers are here, so if all three attempts
                    // fail, the covers on disk stay.
                    app.coverStore.clear()
                    app.coverMisses.clear()
                    for ((cid, jpeg) in covers) {
                        // Covers for ids not in the library are dropped.
                        if (cid in ids) {
                            app.coverStore.save(cid, jpeg)  // durable local copy
                            covered++
                        }
                    }
                    break
                }
                if (attempt < 3) {
                    try {
                        // Waits 1s, then 2s; there is no wait after the third attempt.
                        Thread.sleep(1000L * attempt)
                    } catch (_: InterruptedException) {
                        return
                    }
                }
            }
            // Replace every stored cover's texture from disk.
            var replaced = 0
            for (cid in ids) {
                // A cover missing from disk skips that id and is not counted.
                val b = app.coverStore.load(cid, 320, 480) ?: continue
                app.coverCache.uploadFromBitmap("cover_$cid", b, forceReplace = true)
                replaced++
            }
            Diag.crumb("covers", "refresh: ${app.library.size} items, fetched $covered, replaced $replaced")
            app.refreshContinue(orosApi)
            } finally {
                app.refreshing = false
            }
        }
}
