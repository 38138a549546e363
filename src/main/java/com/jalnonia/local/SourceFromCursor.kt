/*
 * Builds a Source from the current row, finding every column by name, so the order of columns in
 * the query does not matter.
 */
package com.jalnonia.local

import android.database.Cursor

internal object SourceFromCursor : (Cursor) -> LibraryDb.Source {
    /**
     * getColumnIndexOrThrow throws when a named column is absent, and Kind.valueOf throws when the
     * stored kind matches no constant.
     */
    override fun invoke(c: Cursor) =
        LibraryDb.Source(
            id       = c.getString(c.getColumnIndexOrThrow("id")),
            kind     = LibraryDb.Kind.valueOf(c.getString(c.getColumnIndexOrThrow("kind"))),
            type     = c.getString(c.getColumnIndexOrThrow("type")),
            host     = c.getString(c.getColumnIndexOrThrow("host")),
            share    = c.getString(c.getColumnIndexOrThrow("share")),
            path     = c.getString(c.getColumnIndexOrThrow("path")),
            user     = c.getString(c.getColumnIndexOrThrow("user")),
            password = c.getString(c.getColumnIndexOrThrow("password")),
            label    = c.getString(c.getColumnIndexOrThrow("label")))
}
