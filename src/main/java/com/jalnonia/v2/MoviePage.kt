package com.jalnonia.v2

import android.graphics.Bitmap
import com.jalnonia.OrosApi

/** Data the movie screens render, built by MovieLoadingState. */
data class MoviePage(
    val item: OrosApi.LibraryItem,
    val title: String,
    val synopsis: String,
    val film: OrosApi.Episode?,
    val coverBmp: Bitmap?, // full backdrop
    val posterBmp: Bitmap?, // poster
    val titleSize: Float, // screen-density-scaled pixel sizes
    val bodySize: Float,
    val btnSize: Float,
    val density: Float,
) {
    /**
     * Sizes scale by the density ratio: titleSize 56 at density 2 becomes 84 after rescaled(3).
     */
    fun rescaled(d: Float) = copy(
        titleSize = titleSize * (d / density),
        bodySize = bodySize * (d / density),
        btnSize = btnSize * (d / density),
        density = d)
}
