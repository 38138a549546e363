package com.jalnonia.local

import android.database.Cursor

/**
 * Reads columns by position, so the query must select these ten in this order (as books() does).
 */
internal object BookFromCursor : (Cursor) -> LibraryDb.Book {
    /**
     * Format.valueOf throws on a stored name with no matching constant; vertical is true only for
     * 1.
     */
    override fun invoke(c: Cursor) =
        LibraryDb.Book(
            id       = c.getString(0),
            sourceId = c.getString(1),
            path     = c.getString(2),
            format   = BookScanner.Format.valueOf(c.getString(3)),
            title    = c.getString(4),
            author   = c.getString(5),
            language = c.getString(6),
            chapterCount = c.getInt(7),
            sizeBytes = c.getLong(8),
            vertical = c.getInt(9) == 1)
}
