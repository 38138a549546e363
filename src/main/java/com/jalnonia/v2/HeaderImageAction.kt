package com.jalnonia.v2

import android.graphics.BitmapFactory
import com.jalnonia.OrosApi

/** fetch + decode of the article header img; a decoded bitmap is queued in state.headerImgPending. */
internal class HeaderImageAction(private val api: OrosApi, private val pair: Pair<String, String>, private val state: ReaderState) : () -> Unit {
    override fun invoke() {
        // A null fetch or an undecodable image quietly leaves the queue unchanged.
        val hb = api.fetchNewsImage(pair.first, pair.second) ?: return
        val bm = BitmapFactory.decodeByteArray(hb, 0, hb.size) ?: return
        // The bitmap is only queued here; applying it happens elsewhere.
        state.headerImgPending.add(bm)
    }
}
