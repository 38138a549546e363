package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi

/* Audio peaks for a title — the offline store first, then the server, and as a
 * last resort computed from the local video file. */
internal class PeaksLoader(private val app: App, private val state: PlayerState) {
    /**
     * Any exception is reported and leaves state.peaks unchanged.
     */
    operator fun invoke(h: String) {
        try {
            val local = Offline.videoFile(h)
            // Freshly fetched peaks of a local title are copied into the offline store.
            var p = Offline.peaks(h) ?: app.api?.fetchPeaks(h)?.also {
                if (local != null) app.api?.peaksCacheFile(h)?.let { cached ->
                    if (cached.isFile) {
                        cached.copyTo(Offline.peaksFile(h), overwrite = true)
                    }
                }
            }
            /* Last resort: compute the peaks from the local file and store them. */
            if (p == null && local != null) Offline.computePeaks(local)?.also { wire ->
                Offline.peaksFile(h).writeBytes(wire)
                // Parsed from the bytes just written, so state matches the stored file.
                p = OrosApi.Peaks.parse(wire)
                Diag.crumb("peaks", "computed locally for $h (${wire.size}B)")
            }
            // Null when no source produced peaks.
            state.peaks = p
        } catch (e: Exception) { Diag.report("peaks:fetch", e) }
    }
}
