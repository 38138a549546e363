/*
 * Returns the cursor moved to its next row, or null past the last.
 */
package com.jalnonia.local

import android.database.Cursor

internal class SourcesCursorNext(private val c: Cursor) : () -> Cursor? {
    override operator fun invoke(): Cursor? = if (c.moveToNext()) c else null
}
