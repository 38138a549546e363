package com.jalnonia.local

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.Properties

import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile

// SMB/CIFS access to one share on a host, through jcifs.
class SmbSource(
    val host: String,
    val share: String,
    user: String? = null,
    password: String? = null,
    domain: String? = null,
) {
    /**
     * Built once per instance with fixed timeouts and DNS-only name resolution; every SmbFile this
     * class opens uses it, and close() shuts it down.
     */
    internal val ctx: CIFSContext = run {
        val props = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "")
            setProperty("jcifs.smb.client.maxVersion", "")
            setProperty("jcifs.smb.client.responseTimeout", "15000")
            setProperty("jcifs.smb.client.soTimeout", "20000")
            setProperty("jcifs.resolveOrder", "DNS")
        }
        val base = BaseContext(PropertyConfiguration(props))
        if (user.isNullOrEmpty()) {
            // No user name given: connect anonymously.
            base.withAnonymousCredentials()
        } else {
            base.withCredentials(NtlmPasswordAuthenticator(domain ?: "", user, password ?: ""))
        }
    }

    private fun url(path: String): String {
        // Drops empty segments so that leading, trailing or doubled slashes collapse, and escapes
        // percent signs; for example "/TV//Show/" becomes "TV/Show".
        val p = path.trim('/').split('/').filter { it.isNotEmpty() }
            .joinToString("/") { it.replace("%", "%25") }
        return "smb://$host${portPart()}/$share/" + if (p.isEmpty()) "" else "$p/"
    }

    private fun fileUrl(path: String): String = url(path).trimEnd('/')

    data class Entry(val name: String, val isDirectory: Boolean, val size: Long)

    /**
     * Directories report size 0, and entries are sorted case-insensitively by name.
     */
    fun list(path: String): List<Entry> = SmbFile(url(path), ctx).use { dir ->
        dir.listFiles().map { Entry(it.name.trimEnd('/'), it.isDirectory, if (it.isDirectory) 0L else it.length()) }
            .sortedBy { it.name.lowercase() }
    }

    // Lists entries below root up to maxDepth levels deep, skipping junk folders.
    // Paths are relative to root, e.g. "Movies/Inception (2010).mkv".
    fun walk(root: String, maxDepth: Int = 3): List<SeriesScanner.Entry> {
        val out = ArrayList<SeriesScanner.Entry>()
        walkRec(root, out, maxDepth, "", 0)
        return out
    }

    private fun walkRec(root: String, out: ArrayList<SeriesScanner.Entry>, maxDepth: Int, rel: String, depth: Int) {
        val abs = if (rel.isEmpty()) root else "$root/$rel"
        for (e in list(abs)) {
            val childRel = if (rel.isEmpty()) e.name else "$rel/${e.name}"
            if (e.isDirectory) {
                // A junk folder is skipped along with everything below it.
                if (NameParser.isJunkFolder(e.name)) continue
                out.add(SeriesScanner.Entry(childRel, isDirectory = true))
                // Depth counts from 0 at root, so with maxDepth 3 the walk lists three levels of
                // entries and descends no further.
                if (depth + 1 < maxDepth) walkRec(root, out, maxDepth, childRel, depth + 1)
            } else {
                out.add(SeriesScanner.Entry(childRel, isDirectory = false))
            }
        }
    }

    fun readText(path: String): String = SmbFile(fileUrl(path), ctx).use { f ->
        f.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    fun exists(path: String): Boolean = SmbFile(fileUrl(path), ctx).use { it.exists() }

    fun size(path: String): Long = SmbFile(fileUrl(path), ctx).use { it.length() }

    // 从 offset 起顺序读（基于 SmbRandomAccessFile）。
    fun openAt(path: String, offset: Long): InputStream {
        val raf = SmbRandomAccessFile(SmbFile(fileUrl(path), ctx), "r")
        // The seek happens once here; the wrapper then reads sequentially from the handle's
        // current position.
        if (offset > 0) raf.seek(offset)
        val raw = object : InputStream() {
            override fun read(): Int = raf.read()
            override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
            // Closing the returned buffered stream closes the random-access handle through this
            // override.
            override fun close() = raf.close()
        }
        // 预读缓冲：一次多读些数据，减少 SMB 往返。
        return BufferedInputStream(raw, READ_AHEAD)
    }

    /**
     * The caller owns the returned handle and must close it.
     */
    fun randomAccess(path: String): SmbRandomAccessFile =
        SmbRandomAccessFile(SmbFile(fileUrl(path), ctx), "r")

    // 写文本：父目录不存在时先创建。
    fun writeText(path: String, text: String) =
        SmbFile(fileUrl(path), ctx).use { f ->
            f.parent?.let { parent ->
                SmbFile(parent, ctx).use { p -> if (!p.exists()) p.mkdirs() }
            }
            // Writes the UTF-8 bytes of text once any missing parent directories have been
            // created.
            f.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }

    fun close(): Boolean = ctx.close()

    companion object {
        const val READ_AHEAD = 1024 * 1024

        /** The SMB port; 0 is jcifs' default (445). A setting, so runs and tests reach a local server. */
        @Volatile var port = 0
        // The port is shared by all instances, so changing it affects URLs built afterwards by
        // every SmbSource.
        private fun portPart() = if (port > 0) ":$port" else ""

        // 列出服务器上的共享（连到 "host/" 本身），过滤掉以 $ 结尾的管理共享（如 IPC$）。
        fun shares(host: String, user: String? = null, password: String? = null, domain: String? = null): List<String> {
            // With an empty share name, this instance serves only to supply the credentials
            // context.
            val s = SmbSource(host, "", user, password, domain)
            return try {
                SmbFile("smb://$host${portPart()}/", s.ctx).use { f ->
                    f.listFiles().map { it.name.trimEnd('/') }
                        .filter { it.isNotEmpty() && !it.endsWith("$") }
                        .sorted()
                }
            } finally {
                // Closes the temporary context whether the listing succeeds or throws.
                s.close()
            }
        }
    }
}
