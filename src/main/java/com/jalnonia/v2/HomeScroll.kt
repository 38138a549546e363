package com.jalnonia.v2

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted scroll of the Home menu: the master offset plus the per-row
 * scroller offsets, keyed by item name.
 *
 * Persistence: SharedPreferences file "player_prefs". A missing or corrupt
 * value decodes to empty defaults, never crashes.
 */
data class HomeScroll(
    val y: Float,
    val rows: Map<String, Float>
) {
    companion object {
        private const val KEY_Y = "home_scroll_y"
        private const val KEY_ROWS = "home_scroll_rows"
        /** Sanity bound when decoding persisted offsets — anything outside
         *  [0, MAX_SANE] (or non-finite) is treated as corrupt and dropped. */
        private const val MAX_SANE = 200_000f

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

        fun load(ctx: Context): HomeScroll {
            val sp = prefs(ctx)
            // A missing key returns the default (0f); a non-finite or
            // out-of-range value also drops to 0f.
            val y = sp.getFloat(KEY_Y, 0f).let { if (it.isFinite() && it in 0f..MAX_SANE) it else 0f }
            val rows = HashMap<String, Float>()
            val blob = sp.getString(KEY_ROWS, "").orEmpty()
            if (blob.isNotEmpty()) {
                for (part in blob.split('|')) {
                    if (part.isEmpty()) continue
                    val c = part.lastIndexOf(':')
                    // This skips parts with no ':' or an empty name. Splitting at the last ':'
                    // lets names contain ':', so "a:b:120" restores "a:b" to 120.
                    if (c <= 0) continue
                    val v = part.substring(c + 1).toFloatOrNull() ?: continue
                    // Row offsets use the same range check as y, so one bad entry is dropped
                    // without losing the others.
                    if (!v.isFinite() || v !in 0f..MAX_SANE) continue
                    rows[part.substring(0, c)] = v
                }
            }
            return HomeScroll(y, rows)
        }

        /**
         * Offsets at or below 0.5 are not written, so they load back as absent rather than as 0.
         */
        fun save(ctx: Context, s: HomeScroll) {
            // Rows are stored as "name:offset" joined by '|'; fractional
            // offsets are truncated to whole pixels.
            val blob = s.rows.entries
                .filter { it.value > 0.5f && it.value.isFinite() }
                .joinToString("|") { "${it.key}:${it.value.toInt()}" }
            // apply() writes in the background; a load right after still sees the new values.
            prefs(ctx).edit()
                .putFloat(KEY_Y, s.y)
                .putString(KEY_ROWS, blob)
                .apply()
        }

        val EMPTY: HomeScroll = HomeScroll(0f, emptyMap())
    }
}
