// Stand-in for androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy: how many times
// the stand-in player's loader retries a failed load before reporting the error.
package androidx.media3.exoplayer.upstream

/**
 * This stub stores the retry count only, while media3 also computes retry delays.
 */
class DefaultLoadErrorHandlingPolicy @JvmOverloads constructor(val minimumLoadableRetryCount: Int = 3)
