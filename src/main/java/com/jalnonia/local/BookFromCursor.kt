package com.jalnonia.local

import android.database.Cursor

/**
 * Reads columns by position, so the query must select these ten in this order.
 */
internal object BookFromCursor : (Cursor) -> LibraryDb.Book {
    /**
     * Format.valueOf throws on a stored name with no matching constant; hasCover is true only for
     * 1.
     */
    override fun invoke(c: Cursor) =
        LibraryDb.Book(
            path   = c.getString(0),
            title  = c.getString(1),
            author = c.getString(2),
            format = BookScanner.Format.valueOf(c.getString(3)),
            source = c.getString(4),
            dir    = c.getString(5),
            root   = c.getString(6),
            sz     = c.getInt(7),
            mtime  = c.getLong(8),
            hasCover = c.getInt(9) == 1)
}
