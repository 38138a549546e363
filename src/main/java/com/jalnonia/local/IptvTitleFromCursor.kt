package com.jalnonia.local

import android.database.Cursor

/**
 * Reads by position, columns 0 to 9. Only column 2 is nullable here, kept null via isNull.
 */
internal object IptvTitleFromCursor : (Cursor) -> LibraryDb.IptvTitle {
    override fun invoke(c: Cursor) =
        LibraryDb.IptvTitle(
            id          = c.getString(0),
            type        = c.getString(1),
            categoryId  = if (c.isNull(2)) null else c.getInt(2),
            name        = c.getString(3),
            posterUrl   = c.getString(4),
            streamId    = c.getInt(5),
            ext         = c.getString(6),
            containerExt = c.getString(7),
            searchName  = c.getString(8),
            totalSeconds = c.getInt(9))
}
