// Stand-in for androidx.media3.datasource (not served by the registries here): the data sources the
// app uses — file/content through a ContentResolver, HTTP through HttpURLConnection with Range —
// and the base class the app's SMB source extends. Written for this project.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DataSpec @JvmOverloads constructor(
    @JvmField val uri: Uri,
    @JvmField val position: Long = 0,
    @JvmField val length: Long = C.LENGTH_UNSET.toLong(),
)

interface DataSource : DataReader {
    /** Opens the range; returns its length, or [C.LENGTH_UNSET] when unknown. */
    @Throws(IOException::class) fun open(dataSpec: DataSpec): Long
    fun getUri(): Uri?
    @Throws(IOException::class) fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}

/** Thrown for HTTP answers outside 2xx. */
class InvalidResponseCodeException(message: String) : IOException(message)

/** [isNetwork] says whether its errors are network errors; the transfer calls do nothing here. */
abstract class BaseDataSource(val isNetwork: Boolean) : DataSource {
    protected fun transferInitializing(dataSpec: DataSpec) {}
    protected fun transferStarted(dataSpec: DataSpec) {}
    protected fun bytesTransferred(n: Int) {}
    protected fun transferEnded() {}
}

/** Reads an InputStream opened at a position, stopping after a length when one is set. */
abstract class StreamDataSource(isNetwork: Boolean) : BaseDataSource(isNetwork) {
    private var stream: InputStream? = null
    private var uri: Uri? = null
    private var remaining = C.LENGTH_UNSET.toLong()

    protected abstract fun openStream(spec: DataSpec): Pair<InputStream, Long>

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        val (s, len) = openStream(dataSpec)
        stream = s
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else len
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val s = stream ?: return C.RESULT_END_OF_INPUT
        val want = if (remaining < 0) length else minOf(remaining, length.toLong()).toInt()
        val n = s.read(buffer, offset, want)
        if (n < 0) return C.RESULT_END_OF_INPUT
        if (remaining > 0) remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        try { stream?.close() } finally {
            if (stream != null) transferEnded()
            stream = null
        }
    }
}

/** file:// and content:// (and bare paths). */
class DefaultDataSource(private val context: Context?) : StreamDataSource(false) {
    override fun openStream(spec: DataSpec): Pair<InputStream, Long> {
        val u = spec.uri
        val s: InputStream
        val size: Long
        if (u.scheme == null || u.scheme == "file") {
            val f = java.io.File(u.path ?: throw IOException("no path: $u"))
            if (!f.isFile) throw java.io.FileNotFoundException(f.path)
            s = FileInputStream(f); size = f.length()
        } else {
            // Every scheme other than file goes to the ContentResolver, unlike media3's
            // DefaultDataSource, which sends http(s), asset, raw resource and data URIs to their
            // own sources.
            val cr = context?.contentResolver ?: throw IOException("no context for $u")
            val afd = cr.openAssetFileDescriptor(u, "r") ?: throw java.io.FileNotFoundException(u.toString())
            s = afd.createInputStream(); size = afd.length
        }
        var skip = spec.position
        while (skip > 0) { val n = s.skip(skip); if (n <= 0) throw IOException("position past end"); skip -= n }
        return s to (if (size >= 0) size - spec.position else C.LENGTH_UNSET.toLong())
    }

    class Factory(private val context: Context?) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(context)
    }
}

/** HTTP(S) with a Range header for the position. */
class DefaultHttpDataSource private constructor(
    private val userAgent: String?, private val connectTimeoutMs: Int, private val readTimeoutMs: Int,
    private val crossProtocol: Boolean, private val headers: Map<String, String>,
) : StreamDataSource(true) {
    private var conn: HttpURLConnection? = null

    override fun openStream(spec: DataSpec): Pair<InputStream, Long> {
        var url = URL(spec.uri.toString())
        var c: HttpURLConnection
        var hops = 0
        while (true) {
            c = url.openConnection() as HttpURLConnection
            c.connectTimeout = connectTimeoutMs; c.readTimeout = readTimeoutMs
            c.instanceFollowRedirects = !crossProtocol
            userAgent?.let { c.setRequestProperty("User-Agent", it) }
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (spec.position > 0 || spec.length != C.LENGTH_UNSET.toLong()) {
                val end = if (spec.length != C.LENGTH_UNSET.toLong()) (spec.position + spec.length - 1).toString() else ""
                c.setRequestProperty("Range", "bytes=${spec.position}-$end")
            }
            val code = c.responseCode
            // Follows at most five redirects by hand, unlike media3, which allows twenty; a sixth
            // 3xx answer ends below as an InvalidResponseCodeException.
            if (crossProtocol && code in 300..399 && hops++ < 5) {
                val loc = c.getHeaderField("Location") ?: break
                c.disconnect(); url = URL(url, loc); continue
            }
            break
        }
        val code = c.responseCode
        if (code !in 200..299) {
            c.disconnect()
            throw InvalidResponseCodeException("HTTP $code for ${spec.uri}")
        }
        conn = c
        val s = c.inputStream
        // A server that ignores Range answers 200 with the whole file: skip to the position.
        if (code == 200 && spec.position > 0) {
            var skip = spec.position
            // Stops quietly when the stream ends before the position, unlike media3, which fails
            // the open with a position-out-of-range error.
            while (skip > 0) { val n = s.skip(skip); if (n <= 0) break; skip -= n }
        }
        val len = c.contentLengthLong
        return s to (if (len < 0) C.LENGTH_UNSET.toLong() else if (code == 200) len - spec.position else len)
    }

    override fun close() {
        try { super.close() } finally { conn?.disconnect(); conn = null }
    }

    class Factory : DataSource.Factory {
        private var userAgent: String? = null
        private var connectTimeoutMs = 8000
        private var readTimeoutMs = 8000
        private var crossProtocol = false
        private var headers: Map<String, String> = emptyMap()
        fun setUserAgent(ua: String?) = apply { userAgent = ua }
        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { crossProtocol = allow }
        fun setConnectTimeoutMs(ms: Int) = apply { connectTimeoutMs = ms }
        fun setReadTimeoutMs(ms: Int) = apply { readTimeoutMs = ms }
        fun setDefaultRequestProperties(p: Map<String, String>) = apply { headers = p }
        override fun createDataSource(): DataSource =
            DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, crossProtocol, headers)
    }
}
