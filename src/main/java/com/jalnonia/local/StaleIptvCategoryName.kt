/*
 * Takes column 0 of the current row as a nullable string value.
 */
package com.jalnonia.local

import android.database.Cursor

internal object StaleIptvCategoryName : (Cursor) -> String? {
    override fun invoke(c: Cursor): String? = c.getString(0)
}
