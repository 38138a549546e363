/*
 * Function object that returns ReadingUtils.toRomaji applied to the whole input string.
 */
package com.jalnonia.v2

/** Kana to romaji. */
internal object RomajiConverter : (String) -> String {
    override fun invoke(s: String): String = ReadingUtils.toRomaji(s)
}
