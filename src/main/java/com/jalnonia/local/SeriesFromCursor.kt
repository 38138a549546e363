package com.jalnonia.local

import android.database.Cursor

/**
 * Reads by position, columns 0 to 6. Column 4 keeps SQL NULL as a null genreId.
 */
internal object SeriesFromCursor : (Cursor) -> LibraryDb.Series {
    override fun invoke(c: Cursor): LibraryDb.Series =
        LibraryDb.Series(
            id          = c.getString(0),
            name        = c.getString(1),
            posterUrl   = c.getString(2),
            path        = c.getString(3),
            genreId     = if (c.isNull(4)) null else c.getInt(4),
            seasonCount = c.getInt(5),
            episodeCount = c.getInt(6))
}
