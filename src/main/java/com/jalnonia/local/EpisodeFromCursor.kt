package com.jalnonia.local

import android.database.Cursor

/**
 * Reads by position, columns 0 to 7. Column 4 is checked with isNull, so a NULL duration stays
 * null rather than a number.
 */
internal object EpisodeFromCursor : (Cursor) -> LibraryDb.Episode {
    override fun invoke(c: Cursor): LibraryDb.Episode =
        LibraryDb.Episode(
            id           = c.getString(0),
            showId       = c.getString(1),
            season       = c.getInt(2),
            episodeNum   = c.getInt(3),
            durationMs   = if (c.isNull(4)) null else c.getInt(4),
            thumbUrl     = c.getString(5),
            streamUrl    = c.getString(6),
            containerExt = c.getString(7))
}
