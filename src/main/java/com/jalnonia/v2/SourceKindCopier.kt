/*
 * Returns a copy of the stored source with only its kind replaced.
 */
package com.jalnonia.v2

import com.jalnonia.local.LibraryDb

internal class SourceKindCopier(private val src: LibraryDb.Source) : (LibraryDb.Kind) -> LibraryDb.Source {
    override fun invoke(kind: LibraryDb.Kind): LibraryDb.Source = src.copy(kind = kind)
}
