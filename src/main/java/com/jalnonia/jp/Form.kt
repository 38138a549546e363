/*
 * One written form of a dictionary entry, carrying its text, its flags, and the readings it is
 * restricted to.
 */
package com.jalnonia.jp

import com.jalnonia.jp.builder.DictBuilder

/** One written form of an entry: kanji forms first, then kana forms. */
data class Form(
    val text: String,
    /** DictBuilder.F_* flags (kana, common, rare, search-only, irregular, old, ateji, gikun). */
    val flags: Int = 0,
    /** Reading indices the form is read with (empty = every reading). */
    val readings: List<Int> = emptyList(),
) {
    /**
     * Derived from the F_KANA bit, so it always agrees with flags.
     */
    val kana: Boolean get() = flags and DictBuilder.F_KANA != 0
}
