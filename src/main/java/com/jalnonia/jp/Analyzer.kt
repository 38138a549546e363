package com.jalnonia.jp

// Japanese text analysis abstraction.
interface Analyzer { fun tokenize(text: String): List<Tok> }
