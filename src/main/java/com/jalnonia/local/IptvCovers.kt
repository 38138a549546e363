package com.jalnonia.local

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.v2.App
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Downloads TMDB poster art for IPTV items. One small JPEG per item, decoded
 *  small, cached on disk so it's only downloaded once, then uploaded into the
 *  app's cover cache. A bounded worker queue keeps the number of concurrent
 *  downloads at [WORKERS].
 *
 *  Items without a poster path get [BookCovers]'s generated card instead. */
object IptvCovers {

    /** The TMDB image base; a setting, so runs and tests point it at the local stand-in. */
    @Volatile var TMDB_IMG = "https://image.tmdb.org/t/p/w500"
    private const val WORKERS = 2
    private const val RETRY_MS = 8_000L

    /** Where posters are cached as `<key>.jpg`. A null dir means nothing is
     *  cached on disk and every request downloads again. */
    @Volatile var dir: File? = null

    /** Last request time per item, so an item isn't queued again within
     *  [RETRY_MS] (or longer after a failed fetch). */
    private val asked = HashMap<String, Long>()
    private val queue = LinkedBlockingDeque<Pair<App, OrosApi.LibraryItem>>()
    @Volatile private var workers = 0

    private fun file(itemId: String): File? = dir?.let { d ->
        d.mkdirs()
        // Any ':' in the id becomes '_' in the file name.
        File(d, itemId.replace(':', '_') + ".jpg")
    }

    /** Queues a cover for [item], rate-limited per item, and starts a worker
     *  thread if fewer than [WORKERS] are running. */
    fun want(app: App, item: OrosApi.LibraryItem) {
        val now = System.currentTimeMillis()
        synchronized(asked) {
            val last = asked[item.id]
            if (last != null && now - last < RETRY_MS) return
            asked[item.id] = now
        }
        // Paired with pollFirst, this makes the queue last-in first-out, so the most recently
        // requested items are fetched first.
        queue.addFirst(app to item)                       // newest first
        // The unlocked read skips the lock in the common case; the recheck under the lock keeps
        // the count at most WORKERS.
        if (workers < WORKERS) synchronized(this) {
            if (workers < WORKERS) {
                workers++
                thread(name = "iptv-covers") { work() }
            }
        }
    }

    private fun work() {
        try {
            while (true) {
                // An idle worker exits after 5 s without work; the finally below frees its slot so
                // a later want() can start another.
                val (app, item) = queue.pollFirst(5, TimeUnit.SECONDS) ?: return
                // The same item can be queued more than once before its upload lands, so this
                // skips work already done.
                if (app.coverCache.resident("cover_${item.id}")) continue
                try {
                    val bmp = bitmap(item)
                    if (bmp == null) {
                        // Missed: give it a long back-off before it can be queued again.
                        synchronized(asked) { asked[item.id] = System.currentTimeMillis() + 60_000L }
                        continue
                    }
                    app.coverCache.uploadFromBitmap("cover_${item.id}", bmp)
                } catch (e: Exception) {
                    Diag.report("iptv:cover", e, item.id)
                }
            }
        } finally {
            synchronized(this) { workers-- }
        }
    }

    /** Generated card when there's no poster path, otherwise the poster itself. */
    private fun bitmap(item: OrosApi.LibraryItem): Bitmap? =
        if (item.posterPath.isEmpty()) {
            BookCovers.generate(item.title(), "")
        } else {
            image(item.id, item.posterPath)
        }

    /** Disk-cached poster for [key], or null if it isn't cached (yet).
     *  Cheap — safe to call on demand. */
    fun cached(key: String): Bitmap? {
        val f = file(key) ?: return null
        // A zero-length file counts as not cached.
        if (!f.isFile || f.length() <= 0) return null
        return BitmapFactory.decodeFile(f.path)
            ?: run { // corrupt cache entry — drop it so the next fetch rewrites it
                f.delete(); null
            }
    }

    /** Fire-and-forget: fetch [tmdbPath] into the disk cache on a short-lived
     *  thread. No-op if already cached or there's no path. */
    fun prefetch(key: String, tmdbPath: String) {
        if (tmdbPath.isEmpty() || cached(key) != null) return
        thread(name = "iptv-prefetch") {
            try { image(key, tmdbPath) } catch (e: Exception) { Diag.report("iptv:prefetch", e, key) }
        }
    }

    /** A poster, from disk if cached else downloaded (and then cached).
     *  Returns null if there's no path, the server didn't answer 200, or the
     *  image can't be decoded. */
    fun image(key: String, tmdbPath: String): Bitmap? {
        if (tmdbPath.isEmpty()) return null
        val f = file(key)
        if (f != null && f.isFile && f.length() > 0) {
            BitmapFactory.decodeFile(f.path)?.let { return it }
            f.delete() // corrupt cache entry — drop it and re-download
        }
        // Values that are already full URLs are used as given; bare paths are appended to the w500
        // base.
        val url = if (tmdbPath.startsWith("http")) tmdbPath else TMDB_IMG + tmdbPath
        val bytes = download(url) ?: return null
        val bmp = decodeScaled(bytes) ?: return null
        // Cache as JPEG only if we were handed a disk location; otherwise still
        // return the decoded poster. Write to `<name>.part` then rename, so a
        // crash mid-write can't leave a corrupt file for the next decodeFile.
        if (f != null) {
            try {
                // The temporary file sits beside the target, so the rename stays within one
                // directory.
                val tmp = File(f.path + ".part")
                FileOutputStream(tmp).use { os ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 88, os)
                }
                tmp.renameTo(f)
            } catch (e: Exception) {
                Diag.report("iptv:cover-cache", e, key)
            }
        }
        return bmp
    }

    private fun download(url: String): ByteArray? {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000; c.readTimeout = 15_000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "VLC/3.0.20")
            // Any status other than 200 is treated as a miss, with no body read.
            if (c.responseCode != 200) return null
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    /** Decode at a power-of-two sample size, halving while the width stays at
     *  least 320 px, instead of at the full source size. */
    private fun decodeScaled(bytes: ByteArray): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // For a 1000 px wide source, 2 gives 500 (kept) and 4 would give 250 (< 320), so the
        // sample size is 2. If the bounds pass can't read the header, the sample size stays 1.
        while (opts.outWidth / (sample * 2) >= 320) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
