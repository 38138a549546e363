/*
 * Builds a new FileFs over the stored directory each time it is invoked.
 */
package com.jalnonia.v2

import com.jalnonia.local.FileFs
import com.jalnonia.local.LibraryFs
import java.io.File

internal class BrowseDeviceFsFactory(private val dir: File) : () -> LibraryFs {
    override fun invoke(): LibraryFs = FileFs(dir)
}
