package com.jalnonia.jp

/**
 * conj is empty unless a conjugation form is supplied.
 */
data class Tok(
    val surface: String,
    val base: String,
    val reading: String,
    val pos: String,   // part-of-speech 1
    val pos2: String,  // part-of-speech 2
    val conj: String = "",  // conjugation form; empty by default
)
