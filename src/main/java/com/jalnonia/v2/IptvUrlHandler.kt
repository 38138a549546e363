/*
 * Takes an entered IPTV address, normalises it through Xtream and prompts for credentials, with an
 * IptvCredentialsHandler bound to that host as the reply.
 */
package com.jalnonia.v2

import com.jalnonia.local.Iptv
import com.jalnonia.local.Xtream

internal class IptvUrlHandler(
    private val promptCreds: (String, String, (Pair<String, String>?) -> Unit) -> Unit,
    private val existing: Iptv.Account?,
    private val state: AddContentState,
    private val app: App,
) : (String?) -> Unit {
    override fun invoke(url: String?) {
        // Null, or input that trims to empty, ends silently.
        val v = url?.trim() ?: return
        if (v.isEmpty()) return
        val host = Xtream.normaliseHost(v)
        // The title drops the scheme; the user field is prefilled from the existing account, else
        // left empty.
        promptCreds(
            "IPTV · ${host.removePrefix("http://").removePrefix("https://")}",
            existing?.user ?: "",
            IptvCredentialsHandler(state, app, host)
        )
    }
}
