// Stand-in for androidx.media3.common.util.ParsableByteArray: a byte array with a read cursor.
package androidx.media3.common.util

class ParsableByteArray(var data: ByteArray, private var limit: Int) {
    constructor(data: ByteArray) : this(data, data.size)
    constructor(size: Int) : this(ByteArray(size), size)

    var position: Int = 0

    fun limit() = limit
    fun bytesLeft() = limit - position

    fun readBytes(out: ByteArray, offset: Int, length: Int) {
        System.arraycopy(data, position, out, offset, length)
        position += length
    }
}
