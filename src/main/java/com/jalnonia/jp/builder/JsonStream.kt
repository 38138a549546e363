/*
 * Parses JSON text from a Reader one character at a time, with one character of lookahead. Callers
 * either read a whole value tree through readValue, or enter a container and loop on hasNext.
 * Every public method skips whitespace first, so callers never deal with it. hasNext eats the
 * comma before an element and the closing bracket after the last one, so readValue's own object
 * and array loops have the same shape as an outside caller's. All errors come out of fail as
 * IOException.
 */
package com.jalnonia.jp.builder

import java.io.IOException
import java.io.Reader

/**
 * Pull reader over a JSON document. Containers are entered with [beginArray]/[beginObject] and
 * walked with [hasNext], which skips the separating commas and consumes the closing bracket when it
 * returns false. [readValue] reads one whole value: objects as LinkedHashMap, arrays as List,
 * integers as Long, other numbers as Double, strings, booleans and null.
 */
class JsonStream(private val reader: Reader) {
    /**
     * -2 means nothing is buffered. -1 is a real value, because Reader.read returns it at end of
     * input, so peek at the end keeps returning -1 without reading again.
     */
    private var peeked = -2

    private fun peek(): Int { if (peeked == -2) peeked = reader.read(); return peeked }
    private fun next(): Int { val c = peek(); peeked = -2; return c }
    private fun skipWs(): Int {
        while (true) {
            val c = peek()
            // 0xFEFF, the Unicode byte-order mark, is skipped like whitespace, so a document that
            // starts with one still parses.
            if (c == ' '.code || c == '\n'.code || c == '\r'.code || c == '\t'.code || c == 0xFEFF) next() else return c
        }
    }
    private fun fail(what: String): Nothing = throw IOException("bad JSON: $what")
    private fun expect(ch: Char) {
        val c = skipWs(); if (c != ch.code) fail("expected '$ch', got ${if (c < 0) "end" else "'${c.toChar()}'"}")
        next()
    }

    fun beginArray() = expect('[')
    fun beginObject() = expect('{')

    /** True when another element or member follows; false after consuming `]`, `}` or the end. */
    fun hasNext(): Boolean {
        var c = skipWs()
        if (c == ','.code) { next(); c = skipWs() }
        if (c == ']'.code || c == '}'.code) { next(); return false }
        // End of input also gives false, so an unclosed container ends the caller's loop instead
        // of throwing here.
        return c >= 0
    }

    fun nextName(): String {
        if (skipWs() != '"'.code) fail("expected a name")
        next()
        val name = readString()
        expect(':')
        return name
    }

    fun skipValue() { readValue() }

    fun readValue(): Any? {
        val c = skipWs()
        return when {
            c == '{'.code -> {
                next()
                val m = LinkedHashMap<String, Any?>()
                // LinkedHashMap keeps members in document order. A repeated name keeps its first
                // position but takes the last value read.
                while (hasNext()) { val k = nextName(); m[k] = readValue() }
                m
            }
            c == '['.code -> {
                next()
                val l = ArrayList<Any?>()
                while (hasNext()) l.add(readValue())
                l
            }
            c == '"'.code -> { next(); readString() }
            c == 't'.code -> { word("true"); true }
            c == 'f'.code -> { word("false"); false }
            c == 'n'.code -> { word("null"); null }
            c == '-'.code || c in '0'.code..'9'.code -> readNumber()
            c < 0 -> fail("unexpected end")
            else -> fail("unexpected '${c.toChar()}'")
        }
    }

    private fun word(w: String) { for (ch in w) if (next() != ch.code) fail("expected $w") }

    private fun readNumber(): Any {
        val sb = StringBuilder()
        var real = false
        while (true) {
            val c = peek()
            if (c in '0'.code..'9'.code || c == '-'.code || c == '+'.code) sb.append(next().toChar())
            else if (c == '.'.code || c == 'e'.code || c == 'E'.code) { real = true; sb.append(next().toChar()) }
            else break
        }
        val s = sb.toString()
        // An integer too big for Long, such as 9223372036854775808, gives null from toLongOrNull
        // and falls through to a Double instead of failing.
        if (!real) s.toLongOrNull()?.let { return it }
        return s.toDoubleOrNull() ?: fail("bad number $s")
    }

    private fun readString(): String {
        val sb = StringBuilder()
        while (true) {
            val c = next()
            when {
                c < 0 -> fail("unterminated string")
                c == '"'.code -> return sb.toString()
                c == '\\'.code -> when (val e = next()) {
                    'n'.code -> sb.append('\n'); 't'.code -> sb.append('\t'); 'r'.code -> sb.append('\r')
                    'b'.code -> sb.append('\b'); 'f'.code -> sb.append('\u000C')
                    'u'.code -> {
                        var v = 0
                        repeat(4) { v = v * 16 + Character.digit(next(), 16).also { d -> if (d < 0) fail("bad \\u escape") } }
                        sb.append(v.toChar())
                    }
                    '"'.code, '\\'.code, '/'.code -> sb.append(e.toChar())
                    else -> fail("bad escape")
                }
                else -> sb.append(c.toChar())
            }
        }
    }

    /** True when only whitespace is left. */
    fun atEnd(): Boolean = skipWs() < 0
}
