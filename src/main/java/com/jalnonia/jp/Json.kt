/*
 * Parses a complete JSON text into JsonStream's value model and throws if anything follows the
 * value.
 */
package com.jalnonia.jp

import com.jalnonia.jp.builder.JsonStream
import java.io.IOException
import java.io.StringReader

/** Whole-document JSON parser with the same value model as [JsonStream]; throws on bad input. */
object Json {
    fun parse(text: String): Any? {
        val js = JsonStream(StringReader(text))
        val v = js.readValue()
        // Text after the first value is rejected, not ignored.
        if (!js.atEnd()) throw IOException("bad JSON: trailing characters")
        return v
    }
}
