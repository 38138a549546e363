package com.jalnonia.local

import android.database.Cursor

/**
 * Reads by position, columns 0 to 6 as series() selects them. Column 4 keeps SQL NULL as a null year.
 */
internal object SeriesFromCursor : (Cursor) -> LibraryDb.Series {
    override fun invoke(c: Cursor): LibraryDb.Series =
        LibraryDb.Series(
            id          = c.getString(0),
            sourceId    = c.getString(1),
            folder      = c.getString(2),
            title       = c.getString(3),
            year        = if (c.isNull(4)) null else c.getInt(4),
            episodeCount = c.getInt(5),
            seasonCount = c.getInt(6))
}
