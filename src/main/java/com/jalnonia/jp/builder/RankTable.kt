package com.jalnonia.jp.builder

/** Long 키 → 최소 rank 선형 탐사 테이블 (키 0 예약, 없는 키는 0). */
class RankTable(expected: Int = 65536) {
    /**
     * expected 65536 gives 131072 slots; the minimum is 32.
     */
    private var cap = Integer.highestOneBit(maxOf(16, expected * 2 - 1)) shl 1
    private var keys = LongArray(cap); private var vals = IntArray(cap)
    var size = 0; private set
    private fun slot(k: Long): Int { var i = (k * -0x61c8864680b583ebL).hashCode() and (cap - 1); while (keys[i] != 0L && keys[i] != k) i = (i + 1) and (cap - 1); return i }
    /**
     * put re-counts size while reinserting, so it starts from zero.
     */
    private fun grow() { val ok = keys; val ov = vals; cap = cap shl 1; keys = LongArray(cap); vals = IntArray(cap); size = 0; for (i in ok.indices) if (ok[i] != 0L) put(ok[i], ov[i]) }
    private fun put(k: Long, v: Int) { if ((size + 1) * 4 > cap * 3) grow(); val i = slot(k); if (keys[i] == 0L) size++; keys[i] = k; vals[i] = v }
    // 양수 rank 중 더 작은 값만 유지 (새 키는 2^30 미만일 때만 추가)
    fun keep(k: Long, v: Int) { if (v <= 0) return; if ((size + 1) * 4 > cap * 3) grow(); val i = slot(k); if (keys[i] == 0L) { if (v < 1 shl 30) { keys[i] = k; vals[i] = v; size++ } } else if (v < vals[i]) vals[i] = v }
    fun set(k: Long, v: Int) = put(k, v)
    /**
     * 0 means absent; keep never stores ranks of 0 or less.
     */
    fun get(k: Long): Int { val i = slot(k); return if (keys[i] == k) vals[i] else 0 }
    fun contains(k: Long) = keys[slot(k)] == k
    companion object {
        // FNV-1a 64; b 가 있으면 0xffff 구분자 뒤에 이어 해시, 0 은 예약
        fun key(a: String, b: String? = null): Long {
            // FNV-1a 64-bit offset basis and prime, applied to UTF-16 char codes.
            var h = -0x340d631b7bdddcdbL // FNV basis
            for (c in a) { h = (h xor c.code.toLong()) * 0x100000001b3L }
            // Mixing 0xffff between a and b makes the split point part of the hash.
            if (b != null) { h = (h xor 0xffffL) * 0x100000001b3L; for (c in b) h = (h xor c.code.toLong()) * 0x100000001b3L }
            // 0 marks empty slots, so a hash of 0 becomes 1.
            return if (h == 0L) 1L else h
        }
    }
}
