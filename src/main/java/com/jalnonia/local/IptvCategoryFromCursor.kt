/*
 * Builds an IptvCategory from the current row, reading id from column 0 and name from column 1.
 */
package com.jalnonia.local

import android.database.Cursor

internal object IptvCategoryFromCursor : (Cursor) -> LibraryDb.IptvCategory {
    override fun invoke(c: Cursor) =
        LibraryDb.IptvCategory(id = c.getString(0), name = c.getString(1))
}
