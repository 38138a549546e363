package com.jalnonia.local

import com.jalnonia.book.BookSource
import com.jalnonia.book.EpubBook
import com.jalnonia.book.TxtBook
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * Local copies of remote books and the factory that opens whichever
 * BookSource matches a file.
 */
object BookFiles {

    /**
     * Must be assigned before any other member here is used.
     */
    lateinit var dir: File

    /**
     * The same book id always maps to the same name, the first 24 hex chars of its SHA-1.
     */
    fun localFile(bookId: String, format: BookScanner.Format) =
        File(dir, sha1(bookId).take(24) + "." + format.ext)

    /** Copy a remote book into the library dir (no-op if already saved). */
    fun ensureLocal(fs: LibraryFs, bookId: String, path: String, format: BookScanner.Format, size: Long): File {
        dir.mkdirs()
        val f = localFile(bookId, format)
        // A saved copy is reused only when its length matches a positive size; a size of zero
        // always copies again.
        if (f.exists() && f.length() == size && size > 0) return f
        val tmp = File(f.path + ".part")
        fs.openAt(path, 0L).use { input ->
            tmp.outputStream().use { out -> input.copyTo(out, 65536) }
        }
        // Rename into place, with a fallback for filesystems where the
        // target cannot be overwritten by rename.
        if (!tmp.renameTo(f)) {
            f.delete()
            if (!tmp.renameTo(f)) throw IllegalStateException("cannot place ${f.name}")
        }
        return f
    }

    /** Open any supported local file. Heavy for big txts — call off the main thread. */
    fun open(file: File, format: BookScanner.Format): BookSource = when (format) {
        BookScanner.Format.EPUB -> EpubBook.open(file)
        BookScanner.Format.TEXT -> TxtBook(file.readText(charset(file)))
    }

    /** UTF-8 validity heuristic on the file head, else Shift_JIS. */
    private fun charset(f: File): Charset {
        // read returns -1 on an empty file, so maxOf keeps the array length at zero; an empty head
        // then decodes as UTF-8.
        val head = f.inputStream().use { val b = ByteArray(4096); val n = it.read(b); b.copyOf(maxOf(n, 0)) }
        // Does the head decode cleanly as UTF-8?
        val utf8ok = try {
            val dec = Charsets.UTF_8.newDecoder()
            // Not the end of input: a character cut at the end of the head is left undecoded.
            !dec.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.size), false).isError
        } catch (_: Exception) { false }
        return if (utf8ok) Charsets.UTF_8 else Charset.forName("Shift_JIS")
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
