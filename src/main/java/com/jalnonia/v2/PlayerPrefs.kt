/*
 * Loads and saves the player's preferences as one immutable value. load reads each key from a
 * private SharedPreferences file, falling back to the same defaults as the constructor and
 * clamping into range. save writes every field back with apply. Callers change a copy of the value
 * and pass it to save; nothing is cached between calls.
 */
package com.jalnonia.v2

import android.content.Context
import android.content.SharedPreferences

/**
 * Player preferences, stored in the "player_prefs" SharedPreferences file next to the reader's:
 * subtitle size and spacing, furigana, playback speed, condensed mode, the sentence-card pads,
 * and the orientation policy ([OrientationController] constants).
 */
data class PlayerPrefs(
    val subSize: Int = 24,
    val deltaSpacing: Float = 0f,
    val furigana: Boolean = true,
    val playbackSpeed: Float = 1f,
    val condensed: Boolean = false,
    val cardLeadMs: Int = 250,
    val cardTailMs: Int = 250,
    val orientation: Int = OrientationController.AUTO,
) {
    /**
     * Bounds shared with the player's settings rows, which step the size by 2 and the spacing by 1
     * within them.
     */
    companion object {
        const val SIZE_MIN = 14
        const val SIZE_MAX = 48
        const val SPACING_MIN = -4f
        const val SPACING_MAX = 12f
        /**
         * The speeds the settings row cycles through. load itself accepts any stored speed from
         * 0.25 to 4, so a saved speed that is not in this list is kept until the row is stepped.
         */
        val SPEEDS = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

        /** Values are clamped to their ranges; card pads to CardEditor's MIN_PAD_MS..MAX_PAD_MS. */
        fun load(ctx: Context): PlayerPrefs {
            val p = prefs(ctx)
            // A stored subtitle size of 60 loads as 48, and a stored speed of 0.1 loads as 0.25.
            // Orientation is the only number read without clamping; the settings row shows an
            // unknown value as Auto and cycles it modulo 3.
            return PlayerPrefs(
                subSize = p.getInt("player_sub_size", 24).coerceIn(SIZE_MIN, SIZE_MAX),
                deltaSpacing = p.getFloat("player_sub_spacing", 0f).coerceIn(SPACING_MIN, SPACING_MAX),
                furigana = p.getBoolean("player_furigana", true),
                playbackSpeed = p.getFloat("player_speed", 1f).coerceIn(0.25f, 4f),
                condensed = p.getBoolean("player_condensed", false),
                cardLeadMs = p.getInt("card_lead_ms", 250).coerceIn(CardEditor.MIN_PAD_MS, CardEditor.MAX_PAD_MS),
                cardTailMs = p.getInt("card_tail_ms", 250).coerceIn(CardEditor.MIN_PAD_MS, CardEditor.MAX_PAD_MS),
                orientation = p.getInt("player_orientation", OrientationController.AUTO),
            )
        }

        /**
         * Writes all eight keys in one edit. apply returns at once and persists in the background,
         * while the in-memory values change immediately, so a load right after sees the new
         * values.
         */
        fun save(ctx: Context, v: PlayerPrefs) {
            prefs(ctx).edit()
                .putInt("player_sub_size", v.subSize)
                .putFloat("player_sub_spacing", v.deltaSpacing)
                .putBoolean("player_furigana", v.furigana)
                .putFloat("player_speed", v.playbackSpeed)
                .putBoolean("player_condensed", v.condensed)
                .putInt("card_lead_ms", v.cardLeadMs)
                .putInt("card_tail_ms", v.cardTailMs)
                .putInt("player_orientation", v.orientation)
                .apply()
        }
    }
}
