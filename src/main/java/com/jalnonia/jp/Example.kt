package com.jalnonia.jp

/** An example sentence for the sense at index [sense]; [ja] may carry ruby and keyword markers. */
data class Example(val sense: Int, val ja: String, val en: String)
