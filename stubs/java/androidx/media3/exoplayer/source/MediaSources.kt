// Stand-in for androidx.media3.exoplayer.source (not served by the registries here): a progressive
// media source keeps the uri, the data-source and extractor factories and the retry policy for the
// stand-in player's loader. Written for this project.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.ExtractorsFactory

/**
 * Only mediaItem is declared in this stub, while media3's MediaSource also declares prepareSource,
 * createPeriod and its other playback members.
 */
interface MediaSource {
    val mediaItem: MediaItem
}

class ProgressiveMediaSource internal constructor(
    override val mediaItem: MediaItem,
    val dataSourceFactory: DataSource.Factory,
    val extractorsFactory: ExtractorsFactory,
    val loadErrorHandlingPolicy: DefaultLoadErrorHandlingPolicy,
) : MediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory, private val extractorsFactory: ExtractorsFactory) {
        private var policy = DefaultLoadErrorHandlingPolicy()
        fun setLoadErrorHandlingPolicy(p: DefaultLoadErrorHandlingPolicy) = apply { policy = p }
        fun createMediaSource(item: MediaItem): ProgressiveMediaSource =
            ProgressiveMediaSource(item, dataSourceFactory, extractorsFactory, policy)
    }
}
