/*
 * Makes a folder-type library source for a requested kind, using the caller's id and the URI in
 * string form.
 */
package com.jalnonia.v2

import android.net.Uri
import com.jalnonia.local.LibraryDb

internal class SafSourceFactory(private val id: String, private val uri: Uri, private val name: String) : (LibraryDb.Kind) -> LibraryDb.Source {
    override fun invoke(kind: LibraryDb.Kind): LibraryDb.Source =
        LibraryDb.Source(id, kind, "folder", "", "", uri.toString(), null, null, name)
}
