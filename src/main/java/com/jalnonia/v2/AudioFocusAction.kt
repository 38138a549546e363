package com.jalnonia.v2

import com.jalnonia.NewsAudio

/** focused audio bar tap: toggle playback of the track. */
internal class AudioFocusAction(private val track: String, private val url: String, private val app: App) : () -> Unit {
    /**
     * Always toggles and never seeks; the token is null when app.api is null.
     */
    override fun invoke() { NewsAudio.toggle(track, url, app.context, app.api?.token) }
}
