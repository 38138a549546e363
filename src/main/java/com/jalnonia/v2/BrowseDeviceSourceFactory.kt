/*
 * Makes a folder-type library source for any requested kind; for a directory /sdcard/Movies the id
 * becomes "folder|/sdcard/Movies".
 */
package com.jalnonia.v2

import com.jalnonia.local.LibraryDb
import java.io.File

internal class BrowseDeviceSourceFactory(private val dir: File, private val name: String) : (LibraryDb.Kind) -> LibraryDb.Source {
    override fun invoke(kind: LibraryDb.Kind): LibraryDb.Source =
        LibraryDb.Source("folder|${dir.path}", kind, "folder", "", "", dir.path, null, null, name)
}
