/*
 * Shared stateless callback that does nothing when invoked.
 */
package com.jalnonia.v2

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
