/*
 * Turns stored reader display settings into a ReaderPrefs and back. load reads each key, falls
 * back to the constructor's defaults and clamps size, margin and line gap to the companion bounds.
 * save writes all seven fields in one edit. Only the pagination key varies with the Kind passed to
 * either call.
 */
package com.jalnonia.v2

import android.content.Context
import android.content.SharedPreferences

/**
 * One set of reading-type preferences (font / size / margins / orientation / furigana /
 * pagination). The values are stored in the "player_prefs" SharedPreferences file.
 * Pagination is stored per kind ([Kind]): books paginate by default, articles scroll.
 */
data class ReaderPrefs(
    val fontSize: Int = 19,
    val fontIdx: Int = 0,
    val margin: Int = 28,
    val lineGap: Float = 1.6f,
    val vertical: Boolean = false,
    val furigana: Boolean = true,
    val paginate: Boolean = true,
) {
    /**
     * The key becomes a suffix of the pagination preference name, so an article with nothing
     * stored reads "reader_paginate_article" and gets false.
     */
    enum class Kind(val key: String, val paginatesByDefault: Boolean) {
        BOOK("book", true),
        ARTICLE("article", false),
    }

    companion object {
        /**
         * These bounds are enforced only when loading, so a saved font size of 40 comes back as
         * 34.
         */
        const val SIZE_MIN = 14
        const val SIZE_MAX = 34
        const val MARGIN_MIN = 8
        const val MARGIN_MAX = 64
        const val GAP_MIN = 1.2f
        const val GAP_MAX = 2.6f

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

        fun load(ctx: Context, kind: Kind = Kind.BOOK): ReaderPrefs {
            val p = prefs(ctx)
            return ReaderPrefs(
                fontSize = p.getInt("reader_font_size", 19).coerceIn(SIZE_MIN, SIZE_MAX),
                fontIdx = p.getInt("reader_font", 0),
                margin = p.getInt("reader_margin", 28).coerceIn(MARGIN_MIN, MARGIN_MAX),
                lineGap = p.getFloat("reader_line_gap", 1.6f).coerceIn(GAP_MIN, GAP_MAX),
                vertical = p.getBoolean("reader_vertical", false),
                furigana = p.getBoolean("reader_furigana", true),
                paginate = p.getBoolean("reader_paginate_${kind.key}", kind.paginatesByDefault),
            )
        }

        fun save(ctx: Context, r: ReaderPrefs, kind: Kind = Kind.BOOK) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a load right after save already sees the new values.
            prefs(ctx).edit()
                .putInt("reader_font_size", r.fontSize)
                .putInt("reader_font", r.fontIdx)
                .putInt("reader_margin", r.margin)
                .putFloat("reader_line_gap", r.lineGap)
                .putBoolean("reader_vertical", r.vertical)
                .putBoolean("reader_furigana", r.furigana)
                .putBoolean("reader_paginate_${kind.key}", r.paginate)
                .apply()
        }
    }
}
