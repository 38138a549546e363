/*
 * Callback that calls the app's resetToHome when invoked.
 */
package com.jalnonia.v2

internal class ResetToHomeAction(private val app: App) : () -> Unit {
    override fun invoke() {
        app.resetToHome()
    }
}
