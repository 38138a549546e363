/*
 * Stores an entered server URL in Config, then prompts for credentials with a title built from
 * Config's host and the saved user name prefilled.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Lang

internal class ServerUrlHandler(
    private val app: App,
    private val promptCreds: (String, String, (Pair<String, String>?) -> Unit) -> Unit,
    private val state: AddContentState,
) : (String?) -> Unit {
    override fun invoke(url: String?) {
        // Null, or input that trims to empty, returns before Config is touched.
        val v = url?.trim() ?: return
        if (v.isEmpty()) return
        Config.serverUrl = v
        val host = Config.serverHost
        promptCreds(
            "${Lang.s("onb_server")} · $host",
            state.savedUser(app),
            ServerCredsHandler(state, host, app)
        )
    }
}
