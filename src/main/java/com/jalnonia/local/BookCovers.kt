package com.jalnonia.local

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.book.EpubBook
import com.jalnonia.v2.App
import java.io.File
import kotlin.concurrent.thread

/**
 * Cover artwork for the library list: real artwork when we can get it, a
 * generated cover when we can't.
 */
object BookCovers {

    private val requested = HashSet<String>()
    /** The app whose cover cache the requested ids were uploaded to; a new app starts over. */
    private var owner: App? = null

    fun file(ref: Books.Ref): File =
        File(BookFiles.dir, BookFiles.localFile(ref.key, ref.format).nameWithoutExtension + ".cover.jpg")

    /** Decode cover bytes and store them as the book's JPEG cover. */
    fun store(key: String, format: BookScanner.Format, bytes: ByteArray) {
        val f = File(BookFiles.dir, BookFiles.localFile(key, format).nameWithoutExtension + ".cover.jpg")
        // Bytes that don't decode leave no cover file.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        save(f, bmp)
    }

    private fun save(f: File, bmp: Bitmap) {
        BookFiles.dir.mkdirs()
        val tmp = File(f.path + ".part")
        // Writing to a .part file first means f never holds a half-written JPEG.
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        tmp.renameTo(f)
    }

    /** Resolve covers for items not requested yet, off the main thread. */
    fun load(app: App, items: List<OrosApi.LibraryItem>) {
        // add returns false for ids already present, so only first-time ids are kept; the lock is
        // needed because the worker thread removes ids on failure.
        val todo = synchronized(requested) {
            if (owner !== app) { owner = app; requested.clear() }
            items.filter { requested.add(it.id) }
        }
        if (todo.isEmpty()) return
        thread(name = "book-covers") {
            for (item in todo) {
                try {
                    val ref = Books.resolve(app, item.id) ?: continue
                    val bmp = bitmap(app, ref) ?: continue
                    app.coverCache.uploadFromBitmap("cover_${item.id}", bmp)
                } catch (e: Exception) {
                    // Failures are reported and dropped from the request set
                    // so a later load retries them.
                    Diag.report("books:cover", e, item.id)
                    synchronized(requested) { requested.remove(item.id) }
                }
            }
        }
    }

    private fun bitmap(app: App, ref: Books.Ref): Bitmap? {
        val f = file(ref)
        if (!f.exists()) {
            val bytes = (if (ref.serverId != null && ref.hasCover) app.api?.fetchBookCover(ref.serverId) else null)
                ?: if (ref.format == BookScanner.Format.EPUB && Books.isLocal(ref)) {
                    // A local EPUB brings its own art.
                    try {
                        EpubBook.cover(Books.file(ref))
                    } catch (e: Exception) { Diag.report("books:epub-cover", e, ref.title); null }
                } else null
            val bmp = bytes?.let { decodeScaled(it) } ?: generate(ref.title, ref.author)
            // Generated covers for remote non-text books are not written, so the file stays absent
            // and the next bitmap() call tries the fetch again.
            if (bytes != null ||
                ref.format == BookScanner.Format.TEXT ||
                Books.isLocal(ref)
            ) save(f, bmp)
            return bmp
        }
        return BitmapFactory.decodeFile(f.path)
    }

    private fun decodeScaled(bytes: ByteArray): Bitmap? {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        var sample = 1
        // The sample keeps doubling while the halved width stays at least 400 px, so a 2000 px
        // wide image gets sample 4 and decodes at 500 px. If the bounds pass fails, outWidth is
        // negative and the sample stays 1.
        while (opt.outWidth / (sample * 2) >= 400) sample *= 2
        val o = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
    }

    /** Full-bleed generated cover: hue from the title, wrapped title, author band. */
    fun generate(title: String, author: String): Bitmap {
        val w = 300; val h = 420
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Masking to 16 bits keeps negative hash codes non-negative; a masked value of 65535 gives
        // hue 15.
        val hue = (title.hashCode().toLong() and 0xffff).toFloat() % 360f
        c.drawColor(Color.HSVToColor(floatArrayOf(hue, 0.45f, 0.38f)))
        val band = Paint().apply { color = Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.28f)) }
        c.drawRect(0f, h * 0.72f, w.toFloat(), h.toFloat(), band)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 34f }
        val maxW = w - 40f
        // Crude wrap into at most 4 lines.
        val lines = ArrayList<String>()
        var cur = StringBuilder()
        for (ch in title) {
            if (tp.measureText(cur.toString() + ch) > maxW) { lines.add(cur.toString()); cur = StringBuilder() }
            cur.append(ch)
            // After four full lines the rest of the title is dropped.
            if (lines.size == 4) break
        }
        if (cur.isNotEmpty() && lines.size < 4) lines.add(cur.toString())
        var y = 70f
        // Baselines at 70, 114, 158 and 202 stay above the band, which starts at 302.4 (420 ×
        // 0.72).
        for (l in lines) { c.drawText(l, 20f, y, tp); y += 44f }
        if (author.isNotEmpty()) {
            val ap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(230, 255, 255, 255); textSize = 22f
            }
            c.drawText(author, 20f, h * 0.72f + 40f, ap)
        }
        return bmp
    }
}
