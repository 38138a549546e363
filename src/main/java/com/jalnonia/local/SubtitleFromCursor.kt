package com.jalnonia.local

import android.database.Cursor

internal object SubtitleFromCursor : (Cursor) -> LibraryDb.Subtitle {
    override fun invoke(c: Cursor): LibraryDb.Subtitle {
        // Columns as subtitles() selects them. Held as non-null String, so a NULL column 2 throws
        // here. For example, "furigana,,forced," gives {"furigana", "forced"}, and "" gives an
        // empty set.
        val flavoursStr: String = c.getString(2)
        return LibraryDb.Subtitle(
            path      = c.getString(0),
            language  = if (c.isNull(1)) null else c.getString(1),
            // comma-separated flavour list, empty entries dropped
            flavours  = flavoursStr.split(',').filter { it.isNotEmpty() }.toSet(),
            byName    = c.getInt(3) == 1)
    }
}
