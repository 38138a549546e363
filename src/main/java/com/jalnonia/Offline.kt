/*
 * Keeps local copies of server episodes for offline play. enqueue writes the episode's meta and
 * adds its hash to a queue; a single daemon worker takes hashes in turn, and download streams each
 * one into a .part file, resuming from its length, then renames it to .media. state, list and
 * videoFile read only the files and the worker's fields, and delete both stops a running download
 * and removes every file of the hash. computePeaks builds the loudness data kept beside a
 * download.
 */
package com.jalnonia

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingDeque

/**
 * Offline copies of server episodes. Episodes are queued and downloaded one at a time from the
 * server's stream endpoint (with the signed-in token) into app storage; an interrupted download
 * resumes with a Range request. Each download keeps its meta and the watch position, and the
 * player gets the local file through [videoFile].
 *
 * Files under `filesDir/offline`: `<hash>.json` (meta), `<hash>.part` (while downloading),
 * `<hash>.media` (complete), `<hash>.peaks`.
 */
object Offline {
    /** Openers for a MediaExtractor and a MediaMetadataRetriever on a video, plus its file name (card media). */
    class CardMedia(
        val openExtractor: MediaExtractor.() -> Unit,
        val openRetriever: MediaMetadataRetriever.() -> Unit,
        val fileName: String,
    )

    /**
     * What is kept about a download besides the video, stored as the <hash>.json file.
     */
    class Meta(
        val hash: String,
        val titleEn: String,
        val itemType: String,
        val season: Int,
        val episode: Int,
        val sizeBytes: Long,
        val watchPosMs: Long,
        val watchDurMs: Long,
        val itemId: String = "",
        val episodeTitle: String = "",
        val filename: String = "",
        val durationSec: Double = 0.0,
    ) {
        fun toJson(): JSONObject = JSONObject().put("hash", hash).put("titleEn", titleEn).put("itemType", itemType)
            .put("season", season).put("episode", episode).put("sizeBytes", sizeBytes)
            .put("watchPosMs", watchPosMs).put("watchDurMs", watchDurMs).put("itemId", itemId)
            .put("episodeTitle", episodeTitle).put("filename", filename).put("durationSec", durationSec)

        /**
         * Only the size and watch fields can change; everything else is carried over.
         */
        fun copy(sizeBytes: Long = this.sizeBytes, watchPosMs: Long = this.watchPosMs, watchDurMs: Long = this.watchDurMs) =
            Meta(hash, titleEn, itemType, season, episode, sizeBytes, watchPosMs, watchDurMs, itemId, episodeTitle, filename, durationSec)

        companion object {
            // Only hash is required; a missing field reads as empty, zero or 0.0.
            fun fromJson(o: JSONObject) = Meta(o.getString("hash"), o.optString("titleEn"), o.optString("itemType"),
                o.optInt("season"), o.optInt("episode"), o.optLong("sizeBytes"), o.optLong("watchPosMs"),
                o.optLong("watchDurMs"), o.optString("itemId"), o.optString("episodeTitle"), o.optString("filename"),
                o.optDouble("durationSec", 0.0))
        }
    }

    /**
     * Null until init; until then every file lookup returns null and most methods do nothing.
     */
    @Volatile private var dir: File? = null
    /** The signed-in session the downloads use (set by the player, which queues them). */
    @Volatile var api: OrosApi? = null
    /**
     * Hashes waiting for the worker, in queue order.
     */
    private val queue = LinkedBlockingDeque<String>()
    private var worker: Thread? = null

    /**
     * The hash the worker is downloading now, and its percent.
     */
    @Volatile var activeHash: String? = null
        private set
    @Volatile var activePct: Int = 0
        private set
    /**
     * Set by delete to stop the running download of that hash; reset when the worker starts the
     * next item.
     */
    @Volatile private var cancelled: String? = null

    /** Sets the storage folder under the app's files; calls with the same app change nothing. */
    @Synchronized fun init(ctx: Context) {
        val d = File(ctx.filesDir, "offline")
        if (dir == d) return
        dir = d.apply { mkdirs() }
    }

    private fun file(hash: String, ext: String): File? = dir?.let { File(it, "$hash.$ext") }

    fun meta(hash: String): Meta? = try {
        file(hash, "json")?.takeIf { it.isFile }?.let { Meta.fromJson(JSONObject(it.readText())) }
    } catch (e: Exception) { Diag.report("offline:meta", e, hash); null }

    /** Written beside and renamed over, so a reader never sees half a file. */
    @Synchronized private fun writeMeta(m: Meta) {
        val f = file(m.hash, "json") ?: return
        val tmp = File(f.path + ".tmp")
        tmp.writeText(m.toJson().toString())
        tmp.renameTo(f)
    }

    /** Finished downloads, newest first. */
    fun list(): List<Meta> {
        val d = dir ?: return emptyList()
        // Only finished .media files count, so queued and partial downloads are left out.
        return (d.listFiles { f -> f.name.endsWith(".media") } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .mapNotNull { meta(it.name.removeSuffix(".media")) }
    }

    fun totalBytes(): Long = list().sumOf { videoFile(it.hash)?.length() ?: 0L }

    /** The complete download of this episode, or null. */
    fun videoFile(hash: String): File? = file(hash, "media")?.takeIf { it.isFile }

    /** "done", "downloading", "queued" or "none". */
    fun state(hash: String): String = when {
        videoFile(hash) != null -> "done"
        activeHash == hash -> "downloading"
        hash in queue -> "queued"
        else -> "none"
    }

    /** Queues the episode (once); the worker downloads it when its turn comes. */
    fun enqueue(item: OrosApi.LibraryItem, episode: OrosApi.Episode) {
        if (dir == null) return
        val h = episode.hash
        // Skips anything already done, running or queued, so each episode is queued only once.
        if (state(h) != "none") return
        val old = meta(h)
        // A watch position from an earlier meta is kept over the server's figure.
        writeMeta(Meta(h, item.title, item.type, episode.season, episode.episode, 0L,
            old?.watchPosMs ?: episode.watchProgressMs, old?.watchDurMs ?: episode.watchDurationMs,
            item.id, episode.titleEn, episode.filename, episode.durationSec))
        queue.add(h)
        startWorker()
    }

    @Synchronized private fun startWorker() {
        // One worker at a time; it ends when the queue is empty, and the next enqueue starts a new
        // one.
        if (worker?.isAlive == true) return
        worker = Thread({
            while (true) {
                val h = queue.poll() ?: break
                activeHash = h; activePct = 0; cancelled = null
                // A failed download is reported and the worker moves on; any .part file stays for
                // a later resume.
                try { download(h) } catch (e: Exception) { Diag.report("offline:download", e, h) }
                activeHash = null
            }
        }, "offline-download").apply { isDaemon = true; start() }
    }

    private fun download(hash: String) {
        val a = api ?: throw IOException("not signed in")
        val part = file(hash, "part") ?: return
        // Bytes already on disk from an earlier try; the Range header asks the server for the
        // rest.
        val have = if (part.isFile) part.length() else 0L
        val c = URL(a.streamUrl(hash)).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        a.authHeaders().forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (have > 0) c.setRequestProperty("Range", "bytes=$have-")
        try {
            val code = c.responseCode
            if (code != 200 && code != 206) throw IOException("HTTP $code for ${hash.take(8)}")
            // A 200 answer to a Range request is the whole file: start over.
            val start = if (code == 206) have else 0L
            // Example: with 40 MB on disk, a 206 answer with 60 MB to come gives a total of 100
            // MB; without a length the total is -1 and no percent is kept.
            val total = if (c.contentLengthLong >= 0) start + c.contentLengthLong else -1L
            RandomAccessFile(part, "rw").use { out ->
                out.setLength(start); out.seek(start)
                var done = start
                val buf = ByteArray(64 * 1024)
                c.inputStream.use { inp ->
                    while (true) {
                        // A cancel returns here, which skips the rename.
                        if (cancelled == hash) return
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n); done += n
                        if (total > 0) activePct = (done * 100 / total).toInt()
                    }
                }
                // A short body keeps the .part file, so the next try resumes from its end.
                if (total > 0 && done < total) throw IOException("short download ${hash.take(8)}: $done of $total")
            }
            val dest = file(hash, "media") ?: return
            if (!part.renameTo(dest)) throw IOException("cannot keep ${dest.name}")
            activePct = 100
            // Replaces the zero size written at enqueue with the finished file's length.
            meta(hash)?.let { writeMeta(it.copy(sizeBytes = dest.length())) }
            Diag.crumb("offline", "downloaded ${hash.take(8)} (${dest.length()}B)")
        } finally { c.disconnect() }
    }

    /** Removes the download, its meta and peaks; stops it when it is running or queued. */
    fun delete(hash: String) {
        // Removing the hash from the queue stops a queued download; a running one is flagged and
        // stops before its next read.
        queue.remove(hash)
        if (activeHash == hash) cancelled = hash
        for (ext in listOf("media", "part", "json", "peaks")) file(hash, ext)?.delete()
    }

    fun recordProgress(hash: String, positionMs: Long, durationMs: Long) {
        // Progress is saved only for episodes that have a meta file.
        val m = meta(hash) ?: return
        writeMeta(m.copy(watchPosMs = positionMs, watchDurMs = durationMs))
    }

    fun localWatchPos(hash: String): Long = meta(hash)?.watchPosMs ?: 0L

    /** The library item a download belongs to, enough for the player. */
    fun navItem(m: Meta): OrosApi.LibraryItem =
        OrosApi.LibraryItem(m.itemId.ifEmpty { m.hash }, m.itemType, m.titleEn, "", "", 0, 0, 0)

    /**
     * Fields the meta lacks are filled with empty values and zero, and the episode carries no
     * subtitles.
     */
    fun navEpisode(m: Meta): OrosApi.Episode =
        OrosApi.Episode(m.hash, m.season, m.episode, m.filename, m.durationSec, m.watchPosMs, m.watchDurMs,
            0L, 0.0, 0.0, m.episodeTitle, "", "", "", null, emptyList())

    /** Card media of a finished download. */
    fun cardMedia(hash: String): CardMedia? {
        val f = videoFile(hash) ?: return null
        // Both openers read the same local path; the name shown is the server file name, or else
        // the local file name.
        return CardMedia({ setDataSource(f.path) }, { setDataSource(f.path) }, meta(hash)?.filename?.ifEmpty { null } ?: f.name)
    }

    /**
     * Without init this is a relative path named after the hash.
     */
    fun peaksFile(hash: String): File = file(hash, "peaks") ?: File("$hash.peaks")

    fun peaks(hash: String): OrosApi.Peaks? =
        peaksFile(hash).takeIf { it.isFile }?.readBytes()?.let { OrosApi.Peaks.parse(it) }

    private const val PEAK_BIN_MS = 100

    /**
     * Peaks in the wire form of [OrosApi.Peaks] (big-endian bin width, one byte per bin) from the
     * first audio track of the file, decoded to 16-bit PCM. Null when there is no audio.
     */
    fun computePeaks(video: File): ByteArray? {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(video.path)
            val ti = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val fmt = ex.getTrackFormat(ti)
            ex.selectTrack(ti)
            val rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val c = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec = c
            c.configure(fmt, null, null, 0); c.start()
            val bins = java.io.ByteArrayOutputStream()
            // Samples per bin across all channels: 48000 Hz, 100 ms and 2 channels give 9600
            // samples.
            val perBin = rate.toLong() * PEAK_BIN_MS / 1000 * channels
            var inBin = 0L; var peak = 0
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    // Each wait is at most 10 ms, so input and output take turns in one loop.
                    val ii = c.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val n = ex.readSampleData(c.getInputBuffer(ii)!!, 0)
                        // When the samples run out, an empty buffer with the end flag is queued;
                        // decoding goes on until the output carries that flag.
                        if (n < 0) { c.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { c.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val oi = c.dequeueOutputBuffer(info, 10_000)
                if (oi >= 0) {
                    // Decoded output is read as little-endian 16-bit samples.
                    val b = c.getOutputBuffer(oi)!!.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    while (b.hasRemaining()) {
                        peak = maxOf(peak, kotlin.math.abs(b.get().toInt()))
                        // Each full bin stores its peak on a 0..255 scale: a peak of 16384 becomes
                        // 127.
                        if (++inBin >= perBin) { bins.write((peak * 255 / 32768).coerceIn(0, 255)); inBin = 0; peak = 0 }
                    }
                    c.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // The last, partly filled bin is kept too.
            if (inBin > 0) bins.write((peak * 255 / 32768).coerceIn(0, 255))
            // Bin width as four big-endian bytes: 100 ms gives 0, 0, 0, 100.
            val head = byteArrayOf(0, 0, (PEAK_BIN_MS shr 8).toByte(), PEAK_BIN_MS.toByte())
            return head + bins.toByteArray()
        } catch (e: Exception) {
            Diag.report("offline:peaks", e, video.name)
            return null
        } finally {
            // Errors while tearing down the codec are ignored so that the extractor is still
            // released.
            try { codec?.stop(); codec?.release() } catch (e: Exception) {}
            ex.release()
        }
    }
}
