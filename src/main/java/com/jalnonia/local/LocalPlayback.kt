/*
 * Builds ExoPlayer progressive media sources by URI scheme, and can turn off text track selection
 * on a player. Text is kept out both ways: the default extractors skip subtitle transcoding, and
 * withoutTextTracks disables the text track type.
 */
package com.jalnonia.local

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory

object LocalPlayback {

    fun withoutTextTracks(player: ExoPlayer): ExoPlayer {
        // Copies the current parameters and changes only the text type, so other selection
        // settings stay; the same player is returned for chaining.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        return player
    }

    /** Picks the data source by URI scheme: HTTP(S), local content/file, otherwise SMB. */
    fun mediaSource(uri: Uri, extractors: ExtractorsFactory? = null): MediaSource {
        // A passed factory is used as given.
        val ext = extractors
            ?: DefaultExtractorsFactory().setTextTrackTranscodingEnabled(false)
        // Lowercasing lets "HTTP" match "http".
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                // Remote loads allow 8 retries on load errors, 30-second timeouts and redirects
                // between HTTP and HTTPS.
                ProgressiveMediaSource.Factory(
                    DefaultHttpDataSource.Factory()
                        .setUserAgent("VLC/3.0.20")
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(30_000)
                        .setReadTimeoutMs(30_000),
                    ext,
                ).setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(/* minimumLoadableRetryCount = */ 8))
                    .createMediaSource(MediaItem.fromUri(uri))
            }
            "content", "file" -> {
                ProgressiveMediaSource.Factory(
                    DefaultDataSource.Factory(LibraryFs.context),
                    ext,
                ).createMediaSource(MediaItem.fromUri(uri))
            }
            else -> {
                // Any other scheme, including a null one, reads through SmbDataSource.
                ProgressiveMediaSource.Factory(SmbDataSource.Factory(), ext)
                    .createMediaSource(MediaItem.fromUri(uri))
            }
        }
    }
}
