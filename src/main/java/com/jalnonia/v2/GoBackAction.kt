/*
 * Callback that asks the app to go back one step.
 */
package com.jalnonia.v2

internal class GoBackAction(private val app: App) : () -> Unit {
    override fun invoke() {
        app.goBack()
    }
}
