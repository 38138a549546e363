/*
 * Moves a fixed list of string preferences between devices. push reads them from the prefs file
 * into a JSON body tagged with this install's id and sends it on a new thread. pull writes the
 * server's values back into the same file, so a key added to KEYS travels both ways.
 */
package com.jalnonia

import android.content.Context
import org.json.JSONObject
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Carries the user's settings (Anki deck, note type, field mapping, AI
 * language) between devices through the Oros server, and names this device.
 */
object SettingsSync {
    private const val PREFS = "player_prefs"
    private val KEYS = listOf("anki_deck", "anki_model", "anki_map", "ai_lang")

    /** A stable id for this install: a UUID made once and kept in prefs. */
    @Synchronized
    fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id is returned as is; @Synchronized stops two threads from each saving a
        // different new id on first use.
        p.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString("device_id", id).apply()
        return id
    }

    /** Sends the synced settings off the caller's thread; nothing without a server. */
    fun push(ctx: Context, api: OrosApi?) {
        if (api == null) return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val settings = JSONObject()
        // Keys that were never set are left out rather than sent as null.
        for (k in KEYS) p.getString(k, null)?.let { settings.put(k, it) }
        val body = JSONObject().put("device_id", deviceId(ctx)).put("settings", settings)
        thread(name = "settings-push") {
            if (!api.putSettings(body)) Diag.crumb("settings", "push failed (kept locally)")
        }
    }

    /** Adopts the server's copy (after sign-in). Blocks: call off the main thread. */
    fun pull(ctx: Context, api: OrosApi?) {
        val s = api?.fetchSettings()?.optJSONObject("settings") ?: return
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        for (k in KEYS) if (s.has(k)) e.putString(k, s.optString(k))
        e.apply()
    }
}
