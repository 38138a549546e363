package com.jalnonia.local

import android.database.Cursor

internal object SubtitleFromCursor : (Cursor) -> LibraryDb.Subtitle {
    override fun invoke(c: Cursor): LibraryDb.Subtitle {
        // Held as non-null String, so a NULL column 2 throws here. For example, "en,,fr," gives
        // {"en", "fr"}, and "" gives an empty set.
        val langsStr: String = c.getString(2)
        return LibraryDb.Subtitle(
            id        = c.getString(0),
            filmPath  = c.getString(1),
            // comma-separated language list, empty entries dropped
            languages = langsStr.split(',').filter { it.isNotEmpty() }.toSet(),
            cached    = c.getInt(3) == 1)
    }
}
