/*
 * Wraps an InputStream and adds up the bytes that pass through it, for progress reporting.
 */
package com.jalnonia.jp.builder

import java.io.FilterInputStream
import java.io.InputStream

/** Counts the bytes read through it, for progress over a stream of known size. */
class CountingStream(input: InputStream) : FilterInputStream(input) {
    @Volatile var count = 0L; private set

    /**
     * End of stream (-1) is not counted.
     */
    override fun read(): Int { val c = super.read(); if (c >= 0) count++; return c }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len); if (n > 0) count += n; return n
    }
    /**
     * Skipped bytes count as consumed.
     */
    override fun skip(n: Long): Long { val s = super.skip(n); count += s; return s }
}
