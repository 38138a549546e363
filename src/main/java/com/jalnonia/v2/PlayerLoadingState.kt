package com.jalnonia.v2

import com.jalnonia.OrosApi

/**
 * Placeholder state that builds a [PlayerPage] from the stored player prefs
 * and immediately replaces itself with a [PlayerState].
 */
class PlayerLoadingState(
    private val item: OrosApi.LibraryItem,
    private val episode: OrosApi.Episode,
    private val fromStart: Boolean = false,
) : GameState {
    override fun init(app: App) {
        val page = PlayerPage(item, episode, PlayerPrefs.load(app.context),
            emptyList(), null, fromStart = fromStart)
        // The player state is built and swapped in during init, before any update or draw call of
        // this state.
        app.replace(Screen.PLAYER, PlayerState(page))
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Each BACK in the batch calls goBack, so two BACKs go back twice.
        for (a in actions) if (a == Action.BACK) app.goBack()
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
    }

    override fun cleanup(app: App) {}
}
