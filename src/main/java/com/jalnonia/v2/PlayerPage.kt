package com.jalnonia.v2

import com.jalnonia.OrosApi

/**
 * What the player opens: the title, the episode, the stored player prefs, the other episodes of
 * its season (for the next-episode countdown; empty until the player fetches them) and the
 * episode that follows, when known. [fromStart] skips the resume lookup.
 */
data class PlayerPage(
    val item: OrosApi.LibraryItem,
    val episode: OrosApi.Episode,
    val prefs: PlayerPrefs,
    val episodes: List<OrosApi.Episode>,
    val next: OrosApi.Episode?,
    val fromStart: Boolean = false,
)
