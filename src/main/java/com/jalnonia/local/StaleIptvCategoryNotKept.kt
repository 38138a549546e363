/*
 * Tests a cursor row and is true when its column 1 value is missing from keep.
 */
package com.jalnonia.local

import android.database.Cursor

internal class StaleIptvCategoryNotKept(private val keep: Set<String>) : (Cursor) -> Boolean {
    override operator fun invoke(c: Cursor): Boolean = c.getString(1) !in keep
}
