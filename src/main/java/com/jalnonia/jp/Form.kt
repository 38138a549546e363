package com.jalnonia.jp

/** One written form of an entry: kanji forms first, then kana forms. */
data class Form(
    val text: String,
    /** DictBuilder.F_* flags (kana, common, rare, search-only, irregular, old, ateji, gikun). */
    val flags: Int = 0,
    /** Reading indices the form is read with (empty = every reading). */
    val readings: List<Int> = emptyList(),
) {
    val kana: Boolean get() = flags and 1 != 0
}
