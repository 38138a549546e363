package com.jalnonia.v2

import com.jalnonia.OrosApi

/**
 * What the player opens: the title, the episode, the stored player prefs, the other episodes of
 * its season and the episode that follows, when the opener knows them (PlayerLoadingState passes
 * neither; the player then looks the next episode up itself). [fromStart] skips the resume lookup.
 */
data class PlayerPage(
    val item: OrosApi.LibraryItem,
    val episode: OrosApi.Episode,
    val prefs: PlayerPrefs,
    val episodes: List<OrosApi.Episode>,
    val next: OrosApi.Episode?,
    val fromStart: Boolean = false,
)
