// Stand-in for androidx.media3.common.util.ParsableByteArray: a byte array with a read cursor.
package androidx.media3.common.util

/**
 * The limit is dropped, unlike media3, which keeps it as the end of the readable bytes.
 */
class ParsableByteArray(var data: ByteArray, @Suppress("UNUSED_PARAMETER") limit: Int) {
    constructor(data: ByteArray) : this(data, data.size)

    var position: Int = 0
}
