/*
 * Creates a new SafFs from the app context and stored URI on each call.
 */
package com.jalnonia.v2

import android.net.Uri
import com.jalnonia.local.LibraryFs
import com.jalnonia.local.SafFs

internal class SafFsProvider(private val app: App, private val uri: Uri) : () -> LibraryFs {
    override fun invoke(): LibraryFs = SafFs(app.context, uri)
}
