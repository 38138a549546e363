package com.jalnonia.v2

import com.jalnonia.NewsAudio

/** audio bar tap: seek when it's our track, otherwise toggle playback of the track. */
internal class DrawAudioBarAction(private val mine: Boolean, private val at: Float, private val dur: Float, private val track: String, private val url: String, private val app: App) : () -> Unit {
    /**
     * Seek offset is at scaled by dur, times 1000, so at 0.5 and dur 120 give 60000.
     */
    override fun invoke() { if (mine) NewsAudio.seekTo((at * dur * 1000).toInt()) else NewsAudio.toggle(track, url, app.context, app.api?.token) }
}
