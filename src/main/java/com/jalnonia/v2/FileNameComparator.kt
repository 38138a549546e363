/*
 * Orders files by name ignoring case, lowercasing with the root locale so the order doesn't depend
 * on device language.
 */
package com.jalnonia.v2

import java.io.File
import java.util.Comparator
import java.util.Locale

internal class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
