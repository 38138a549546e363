/*
 * Callback that asks the state to load the share list again.
 */
package com.jalnonia.v2

internal class SharesRefreshAction(private val state: AddContentState) : () -> Unit {
    override fun invoke() {
        state.loadShares()
    }
}
