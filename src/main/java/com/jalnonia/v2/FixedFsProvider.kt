/*
 * Hands back the same LibraryFs instance on every call, never creating another.
 */
package com.jalnonia.v2

import com.jalnonia.local.LibraryFs

internal class FixedFsProvider(private val fs: LibraryFs) : () -> LibraryFs {
    override fun invoke(): LibraryFs = fs
}
