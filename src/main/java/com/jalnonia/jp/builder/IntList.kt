/*
 * A growable list of primitive ints, without boxing.
 */
package com.jalnonia.jp.builder

/** Growable list of primitive ints. */
class IntList(initialCapacity: Int) {
    private var a = IntArray(maxOf(4, initialCapacity))
    var size = 0; private set

    /**
     * Doubles the backing array when it is full.
     */
    fun add(v: Int) { if (size == a.size) a = a.copyOf(a.size * 2); a[size++] = v }
    fun get(i: Int): Int = a[i]
    fun set(i: Int, v: Int) { a[i] = v }
}
