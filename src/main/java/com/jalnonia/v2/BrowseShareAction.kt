/*
 * Reopens the state's current share at the state's current path when invoked.
 */
package com.jalnonia.v2

internal class BrowseShareAction(private val state: AddContentState) : () -> Unit {
    override fun invoke() {
        state.openShare(state.share, state.path)
    }
}
