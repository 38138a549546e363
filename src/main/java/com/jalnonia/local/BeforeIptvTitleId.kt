/*
 * Reads column 0 of the current cursor row as a nullable string.
 */
package com.jalnonia.local

import android.database.Cursor

internal object BeforeIptvTitleId : (Cursor) -> String? {
    override fun invoke(c: Cursor): String? = c.getString(0)
}
