/*
 * Lets Media3 play a file on an SMB share by parsing the URI into host, share and path and reading
 * through the SmbSource registered for that host and share. open looks the size up first, works
 * out how many bytes to serve, and opens a stream already at the start position. read then counts
 * `remaining` down on each call, and close ends the transfer. The stream, remaining count and
 * opened flag are per open, so calls must go open, then read, then close.
 */
package com.jalnonia.local

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.jalnonia.Diag
import java.io.IOException
import java.io.InputStream

/**
 * Media3 reads `smb://` URIs through this: the SMB file is read directly at the requested
 * (position, length), with no cache in between.
 */
class SmbDataSource : BaseDataSource(/* isNetwork = */ true) {
    /**
     * Null before open and after close; read then reports end of input.
     */
    private var stream: InputStream? = null
    private var uri: Uri? = null
    /**
     * Bytes still to serve. With position 100, a 1000-byte file and no length given, this starts
     * at 900.
     */
    private var remaining: Long = 0
    /**
     * Lets close call transferEnded only after open got as far as transferStarted; an open that
     * throws leaves it false.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val u = dataSpec.uri
        val host = u.host ?: throw IOException("smb uri without host: $u")
        val segs = u.pathSegments
        if (segs.size < 2) throw IOException("smb uri needs share and path: $u")
        val share = segs[0]
        val path = segs.drop(1).joinToString("/")

        val base: SmbSource =
            SmbSources.get(host, share) ?: throw IOException("no SMB source registered for $host/$share")

        val fileSize = try {
            base.size(path)
        } catch (e: Exception) {
            throw IOException("smb stat failed: ${e.message}", e)
        }
        val position = dataSpec.position
        // A position equal to the size is allowed: remaining becomes 0 and the first read returns
        // end of input.
        if (position > fileSize) throw IOException("position $position past end $fileSize")
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else fileSize - position

        stream = try {
            base.openAt(path, position)
        } catch (e: Exception) {
            throw IOException("smb open failed: ${e.message}", e)
        }
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val s = stream ?: return C.RESULT_END_OF_INPUT
        // Caps the request at what is left: remaining 10 with a 4096-byte buffer reads at most 10.
        val toRead = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(remaining, length.toLong()).toInt()
        val n = s.read(buffer, offset, toRead)
        if (n < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        try {
            stream?.close()
        } catch (e: Exception) {
            // Close errors are reported, not thrown, so the lines below still clear the stream and
            // end the transfer.
            Diag.report("smb:close", e)
        }
        stream = null
        if (opened) {
            opened = false
            transferEnded()
        }
        uri = null
    }

    class Factory : DataSource.Factory {
        /**
         * Each data source gets new state, because open, read and close keep their state on the
         * instance.
         */
        override fun createDataSource(): DataSource = SmbDataSource()
    }
}
