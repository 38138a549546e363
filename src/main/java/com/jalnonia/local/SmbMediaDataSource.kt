/*
 * Serves MediaDataSource reads of a remote SMB file from one 256 KiB in-memory window. The window
 * is refilled at the requested position whenever a read falls outside it. readAt copies out of the
 * window, and fill opens the handle lazily and seeks only when needed. After close, a later read
 * reopens the handle.
 */
package com.jalnonia.local

import android.media.MediaDataSource
import com.jalnonia.Diag
import jcifs.smb.SmbRandomAccessFile

// MediaDataSource that reads a file straight from SMB. Reads are served from an
// in-memory window of WINDOW bytes, so small reads close together don't each go
// to the server.
class SmbMediaDataSource(
    private val source: SmbSource,
    private val path: String,
) : MediaDataSource() {

    private val length: Long = source.size(path)
    private var raf: SmbRandomAccessFile? = null
    /**
     * Offset the open handle will read next; it starts at -1, so the first fill always seeks.
     */
    private var filePos = -1L

    private val window = ByteArray(WINDOW)
    private var winStart = -1L
    private var winLen = 0

    override fun getSize(): Long = length

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        if (position >= length) return -1
        if (winStart < 0L || position < winStart || position >= winStart + winLen) fill(position)
        if (winLen == 0) return -1
        // A read returns at most what is left in the window: with a window at 0 holding 262144
        // bytes, position 262000 and size 4096, it returns 144.
        val n = minOf(size, (winStart + winLen - position).toInt())
        System.arraycopy(window, (position - winStart).toInt(), buffer, offset, n)
        return n
    }

    private fun fill(position: Long) {
        val r = raf ?: source.randomAccess(path).also { raf = it }
        // A sequential refill lands exactly at filePos, so it skips the seek.
        if (filePos != position) {
            r.seek(position); filePos = position
        }
        var got = 0
        val want = minOf(window.size.toLong(), length - position).toInt()
        while (got < want) {
            val n = r.read(window, got, want - got)
            if (n <= 0) break
            got += n
        }
        winStart = position
        winLen = got
        filePos = position + got
    }

    override fun close() {
        try {
            raf?.close()
        } catch (e: Exception) {
            Diag.report("smb:media-close", e)
        }
        raf = null
    }

    companion object {
        private const val WINDOW = 256 * 1024
    }
}
