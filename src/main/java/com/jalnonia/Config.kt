/*
 * Keeps the server address in memory and, after init, in player_prefs. The setter trims what the
 * user typed and saves it, and the serverUrl getter normalises the value on every read, so code
 * that builds request paths reads serverUrl rather than the raw value.
 */
package com.jalnonia

import android.content.Context
import android.content.SharedPreferences

/**
 * Where the user's Oros server lives. Stored as the user typed it (host[:port],
 * scheme optional) under `server_url` in `player_prefs`; [serverUrl] reads it
 * back as a URL base with a scheme and no trailing slash.
 */
object Config {
    /** The maker's server, used until the user names their own. */
    const val DEFAULT_SERVER_URL = "https://oros-server.example/oros"

    private var prefs: SharedPreferences? = null
    @Volatile private var stored: String = if (Features.DEFAULT_SERVER) DEFAULT_SERVER_URL else ""

    /** Loads the stored address; before this the default stands. */
    fun init(ctx: Context) {
        val p = ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        prefs = p
        p.getString("server_url", null)?.let { stored = it }
    }

    var serverUrl: String
        get() = stored.trim().trimEnd('/').let { if (it.isEmpty() || "://" in it) it else "http://$it" }
        set(v) {
            stored = v.trim().trimEnd('/')
            prefs?.edit()?.putString("server_url", stored)?.apply()
        }

    /** host[:port] of [serverUrl], for display. */
    val serverHost: String
        get() = serverUrl.substringAfter("://").substringBefore('/')
}
