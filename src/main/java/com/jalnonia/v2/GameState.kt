package com.jalnonia.v2

/**
 * One screen of the app.
 */
interface GameState {

    /** Set up the state. */
    fun init(app: App)

    /** Rebuild after the GL surface was recreated; by default runs [init] again. */
    fun reinitGL(app: App) = init(app)

    /** Tick state with the touches and actions delivered to this state. */
    fun update(app: App, touches: List<Touch>, actions: List<Action>)

    /** Draw the state. */
    fun draw(app: App, rc: RC)

    /** Release what [init] set up. */
    fun cleanup(app: App)
}
