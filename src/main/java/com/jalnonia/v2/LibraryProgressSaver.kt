/*
 * Captures a hash, position and duration at construction and passes them to Library.saveProgress
 * on each invocation.
 */
package com.jalnonia.v2

import com.jalnonia.local.Library

/** Saves progress to the local library. */
internal class LibraryProgressSaver(
    private val episodeHash: String,
    private val positionMs: Long,
    private val durationMs: Long,
) : () -> Unit {
    override fun invoke() {
        Library.saveProgress(episodeHash, positionMs, durationMs)
    }
}
