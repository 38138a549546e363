/*
 * An open-addressing map from int to int that grows at three-quarters load.
 */
package com.jalnonia.jp.builder

/** Flat Int→Int map (linear probing); any key including 0 may be stored, absent keys give -1. */
class IntIntMap(expected: Int) {
    /**
     * The capacity is a power of two, so the mask (cap - 1) works. For example, expected 100 gives
     * 200, and highestOneBit of 200 is 128.
     */
    private var cap = Integer.highestOneBit(maxOf(16, expected) * 2)
    /**
     * Occupancy is tracked separately from the keys, so a key of 0 can be stored.
     */
    private var keys = IntArray(cap); private var vals = IntArray(cap); private var used = BooleanArray(cap)
    private var size = 0

    private fun slot(k: Int): Int {
        // Multiplies by the golden-ratio constant to spread keys across the table, then masks to
        // the capacity.
        var i = (k * -0x61c88647) and (cap - 1)
        // Stops at the key's slot or at the first empty slot.
        while (used[i] && keys[i] != k) i = (i + 1) and (cap - 1)
        return i
    }
    fun put(k: Int, v: Int) {
        // Grows before the load would pass 3/4. For example, with cap 16 and 12 entries, 13 × 4 =
        // 52 > 48, so the table doubles to 32 and all entries are reinserted.
        if ((size + 1) * 4 > cap * 3) {
            val ok = keys; val ov = vals; val ou = used
            cap *= 2; keys = IntArray(cap); vals = IntArray(cap); used = BooleanArray(cap); size = 0
            for (i in ok.indices) if (ou[i]) put(ok[i], ov[i])
        }
        val i = slot(k); if (!used[i]) { used[i] = true; keys[i] = k; size++ }; vals[i] = v
    }
    /**
     * A stored value of -1 looks the same as an absent key.
     */
    fun get(k: Int): Int { val i = slot(k); return if (used[i]) vals[i] else -1 }
}
