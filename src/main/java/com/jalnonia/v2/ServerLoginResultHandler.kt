/*
 * Reports a server sign-in outcome: success replaces the top step with a done step naming the
 * host, failure goes through failBack.
 */
package com.jalnonia.v2

import com.jalnonia.Lang

internal class ServerLoginResultHandler(
    private val state: AddContentState,
    private val host: String,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, error: String?) {
        if (ok) {
            state.doneTitle = Lang.s("added")
            state.doneLine = Lang.s("connected_to", host)
            state.doneIsError = false
            state.replaceTop(AddContentState.Step.DONE)
        } else {
            // A null error falls back to a fixed English message.
            state.failBack(error ?: "Sign-in failed")
        }
    }
}
