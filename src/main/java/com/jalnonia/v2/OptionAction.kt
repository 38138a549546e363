/*
 * Wraps another callback and runs it unchanged whenever invoked.
 */
package com.jalnonia.v2

internal class OptionAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}
