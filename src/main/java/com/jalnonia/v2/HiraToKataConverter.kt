/*
 * Function object that hands the whole string to ReadingUtils.hira2kata and returns its result.
 */
package com.jalnonia.v2

/** Hiragana to katakana. */
internal object HiraToKataConverter : (String) -> String {
    override fun invoke(s: String): String = ReadingUtils.hira2kata(s)
}
