package com.jalnonia.book

/** 段落テキスト内の範囲[start, end)に付くルビ。 */
data class Ruby(val start: Int, val end: Int, val reading: String)
