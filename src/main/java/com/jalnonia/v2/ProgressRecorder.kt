package com.jalnonia.v2

import com.jalnonia.Offline
import com.jalnonia.OrosApi

/** Persists watch position — to the on-device store when the file is local, and
 * always through the API. */
internal class ProgressRecorder(
    private val hash: String,
    private val positionMs: Long,
    private val durationMs: Long,
    private val api: OrosApi,
) : () -> Unit {
    override fun invoke() {
        // Recorded on device only when the video file is local. The API call always runs.
        if (Offline.videoFile(hash) != null) Offline.recordProgress(hash, positionMs, durationMs)
        api.saveWatchProgress(hash, positionMs, durationMs)
    }
}
