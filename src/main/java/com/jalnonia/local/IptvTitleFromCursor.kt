package com.jalnonia.local

import android.database.Cursor

/**
 * Reads by position, columns 0 to 9 as iptvTitles() selects them. Only column 2 (the year) is nullable here, kept null via isNull.
 */
internal object IptvTitleFromCursor : (Cursor) -> LibraryDb.IptvTitle {
    override fun invoke(c: Cursor) =
        LibraryDb.IptvTitle(
            id          = c.getString(0),
            title       = c.getString(1),
            year        = if (c.isNull(2)) null else c.getInt(2),
            poster      = c.getString(3),
            categoryId  = c.getString(4),
            runtimeMin  = c.getInt(5),
            titleJa     = c.getString(6),
            synopsisEn  = c.getString(7),
            synopsisJa  = c.getString(8),
            episodes    = c.getInt(9))
}
