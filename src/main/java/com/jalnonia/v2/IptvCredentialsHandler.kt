/*
 * Takes the user name and password entered for one IPTV host and, when both are filled in, opens
 * category selection for an account built from them.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv

internal class IptvCredentialsHandler(
    private val state: AddContentState,
    private val app: App,
    private val host: String,
) : (Pair<String, String>?) -> Unit {
    override fun invoke(creds: Pair<String, String>?) {
        // A null pair means the prompt was dismissed, so nothing happens.
        val (user, password) = creds ?: return
        if (user.isEmpty() || password.isEmpty()) {
            state.note = Lang.s("needs_login")
            state.noteIsError = true
            return
        }
        state.chooseIptvCategories(app, Iptv.Account(host, user, password))
    }
}
