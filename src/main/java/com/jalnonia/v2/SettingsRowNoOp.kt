/*
 * An action that does nothing when invoked and holds no state.
 */
package com.jalnonia.v2

internal object SettingsRowNoOp : () -> Unit {
    override fun invoke() {}
}
