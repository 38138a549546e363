package com.jalnonia.jp.builder

/** flat Long→Int 맵 (선형 탐사, 키 0 예약, 없는 키는 -1). 같은 키 재삽입은 값을 덮어씀. */
class LongIntMap(expected: Int) {
    // open addressing
    private var cap = Integer.highestOneBit(maxOf(16, expected) * 2)
    private var keys = LongArray(cap); private var vals = IntArray(cap); private var size = 0
    private fun slot(k: Long): Int { var i = (k * -0x61c8864680b583ebL).hashCode() and (cap - 1); while (keys[i] != 0L && keys[i] != k) i = (i + 1) and (cap - 1); return i }
    /**
     * Before the insert that would pass three quarters full (cap 32: the 25th key), the table
     * doubles and rehashes. Key 0 marks an empty slot and must not be stored.
     */
    fun put(k: Long, v: Int) { if ((size + 1) * 4 > cap * 3) { val ok = keys; val ov = vals; cap *= 2; keys = LongArray(cap); vals = IntArray(cap); size = 0; for (i in ok.indices) if (ok[i] != 0L) put(ok[i], ov[i]) }; val i = slot(k); if (keys[i] == 0L) size++; keys[i] = k; vals[i] = v }
    fun get(k: Long): Int { val i = slot(k); return if (keys[i] == k) vals[i] else -1 }
}
