package com.jalnonia.local

import android.database.Cursor

/**
 * Reads by position, columns 0 to 7 as episodes() selects them. Columns 4, 5 and 7 are checked
 * with isNull, so a NULL episode_end, title or air_date stays null.
 */
internal object EpisodeFromCursor : (Cursor) -> LibraryDb.Episode {
    override fun invoke(c: Cursor): LibraryDb.Episode =
        LibraryDb.Episode(
            id           = c.getString(0),
            seriesId     = c.getString(1),
            season       = c.getInt(2),
            episode      = c.getInt(3),
            episodeEnd   = if (c.isNull(4)) null else c.getInt(4),
            title        = if (c.isNull(5)) null else c.getString(5),
            path         = c.getString(6),
            airDate      = if (c.isNull(7)) null else c.getString(7))
}
