/*
 * A growable byte buffer that writes little-endian integers and 0-terminated UTF-8 strings.
 */
package com.jalnonia.jp.builder

/** Growable little-endian byte buffer; [array] is the live backing array (valid up to [size]). */
class ByteBuf(initialCapacity: Int) {
    /**
     * Never smaller than 16 bytes, so doubling always makes progress.
     */
    private var buf = ByteArray(maxOf(16, initialCapacity))
    var size = 0; private set

    private fun room(n: Int) {
        if (size + n <= buf.size) return
        var cap = buf.size
        // Capacity doubles until the data fits. Near the Int limit it jumps to Int.MAX_VALUE - 8
        // instead of doubling.
        while (cap < size + n) cap = if (cap >= Int.MAX_VALUE / 2) Int.MAX_VALUE - 8 else cap * 2
        buf = buf.copyOf(cap)
    }

    fun u8(v: Int) { room(1); buf[size++] = v.toByte() }
    /**
     * Low byte first. Only the low 16 bits of v are written.
     */
    fun u16(v: Int) { room(2); buf[size++] = v.toByte(); buf[size++] = (v ushr 8).toByte() }
    fun u32(v: Int) {
        room(4)
        buf[size++] = v.toByte(); buf[size++] = (v ushr 8).toByte()
        buf[size++] = (v ushr 16).toByte(); buf[size++] = (v ushr 24).toByte()
    }
    /** UTF-8 bytes of [s] followed by a 0 terminator. */
    fun z(s: String) { val b = s.toByteArray(Charsets.UTF_8); bytes(b, 0, b.size); u8(0) }
    fun bytes(b: ByteArray) = bytes(b, 0, b.size)
    fun bytes(b: ByteArray, off: Int, len: Int) { room(len); System.arraycopy(b, off, buf, size, len); size += len }
    /**
     * Keeps the backing array, so refilling the buffer does not reallocate.
     */
    fun clear() { size = 0 }
    /** Drops the backing array; the buffer is empty afterwards. */
    fun release() { buf = ByteArray(16); size = 0 }
    /**
     * The array may be longer than size, and only the first size bytes are data.
     */
    fun array(): ByteArray = buf
}
