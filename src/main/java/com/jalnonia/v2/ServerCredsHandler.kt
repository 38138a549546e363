/*
 * Checks the credentials entered for a server, moves the flow to a working step, then starts the
 * app's server login with a ServerLoginResultHandler for the outcome.
 */
package com.jalnonia.v2

import com.jalnonia.Lang

internal class ServerCredsHandler(
    private val state: AddContentState,
    private val host: String,
    private val app: App,
) : (Pair<String, String>?) -> Unit {
    override fun invoke(creds: Pair<String, String>?) {
        val (user, password) = creds ?: return
        // An empty user or password sets an error note and keeps the current step.
        if (user.isEmpty() || password.isEmpty()) {
            state.note = Lang.s("needs_login")
            state.noteIsError = true
            return
        }
        state.workingTitle = Lang.s("onb_server")
        state.workingLine = "${Lang.s("signing_in")}  $host"
        state.go(AddContentState.Step.WORKING)
        // When onServerLogin is null nothing is called, and the working step stays shown.
        app.onServerLogin?.invoke(user, password, ServerLoginResultHandler(state, host))
    }
}
