package com.jalnonia.jp

/** One JMdict sense with its grammar metadata. */
data class Sense(
    val pos: List<String>, val glosses: List<String>,
    /** JMdict misc markings (“usually kana”, “honorific”, …). */
    val marks: List<String> = emptyList(),
    /** JMdict s_inf notes. */
    val info: List<String> = emptyList(),
    /** Form indices the sense applies to (empty = all). */
    val applyForms: List<Int> = emptyList(),
    /** Reading indices the sense restricts to (empty = all). */
    val applyReadings: List<Int> = emptyList(),
) {
    /** JMdict `uk`: the word is usually written without kanji. */
    val usuallyKana: Boolean get() = "uk" in marks
}
