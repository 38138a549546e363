/*
 * Function object that hands the whole string to ReadingUtils.kata2hira and returns its result.
 */
package com.jalnonia.v2

/** Katakana to hiragana. */
internal object KataToHiraConverter : (String) -> String {
    override fun invoke(s: String): String = ReadingUtils.kata2hira(s)
}
