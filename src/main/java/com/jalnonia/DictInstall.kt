package com.jalnonia

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.DictSources
import com.jalnonia.jp.builder.KanjiReadingsBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the dictionary sources and builds the dictionary on the device in one background job.
 * The built files land in `packs/`.
 *
 * The download is resumable: a source that is already downloaded and verified is not fetched again,
 * and a partial file of a source with a checksum is continued with a Range request.
 *
 * Progress reaches the settings through [state]. [start] schedules the job, [waitingLine] is what
 * the settings show.
 */
object DictInstall {

    const val SET = 1
    private const val PREFS = "dict_install"
    private const val JOB_ID = 0xD1C7
    /**
     * 320 MiB, which is 335,544,320 bytes, checked against the usable space of filesDir.
     */
    private const val FREE_SPACE_NEEDED = 320L * 1024 * 1024

    /** The files a working dictionary consists of, and the names their packs carry when installed. */
    const val DICT = "oros-dict.bin"
    const val KANJI = "kanji.tsv"
    const val READINGS = "kanji_readings.json"

    val CORE_FILES = listOf(DICT, KANJI, READINGS)

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    sealed class State {
        object Idle : State()
        /** Scheduled; waiting for the job to run. */
        object Queued : State()
        data class Downloading(val file: String, val done: Long, val total: Long) : State()
        data class Building(val stage: String, val fraction: Float) : State()
        data class Failed(val reason: String) : State()
        object Done : State()
    }

    @Volatile var state: State = State.Idle
        /**
         * Every state change, including each progress tick, calls DictPacks.bump().
         */
        private set(v) { field = v; DictPacks.bump() }
    private val running = AtomicBoolean(false)

    @Volatile private var onEnd: (() -> Unit)? = null
    private lateinit var appContext: Context

    /**
     * What the settings say about the dictionary while no pack is ready. `null` once
     * [DictPacks.ready].
     */
    fun waitingLine(): String? {
        if (DictPacks.ready()) return null
        return when (val s = state) {
            is State.Queued ->
                "Dictionary: waiting for a network connection"
            is State.Downloading -> "Dictionary: downloading, ${pct(s.done, s.total)}%. Words appear when it is ready"
            is State.Building -> "Dictionary: building, ${(s.fraction * 100).toInt()}%. Words appear when it is ready"
            is State.Failed -> "Dictionary failed: ${s.reason}. Retry in Settings, Dictionaries"
            else -> when {
                ReadingLayer.enabled -> "Dictionary not installed: Settings, Dictionaries"
                else -> null
            }
        }
    }

    /** One short status for the dictionary row. */
    fun shortStatus(): String = when (val s = state) {
        is State.Queued -> "waiting for network"
        is State.Downloading -> "downloading ${pct(s.done, s.total)}%"
        is State.Building -> "building ${(s.fraction * 100).toInt()}%"
        is State.Failed -> "failed"
        else -> "not installed"
    }

    /**
     * After a process restart the state comes up [State.Idle]; a pending job means the install is
     * still queued.
     */
    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        // Queued is only set when nothing is running, so the state of a live run in this process
        // is not overwritten.
        if (state == State.Idle && !running.get()) {
            if (scheduler().getPendingJob(JOB_ID) != null) state = State.Queued
        }
    }

    private fun scheduler(): JobScheduler = appContext.getSystemService(JobScheduler::class.java)!!

    /**
     * Example: done 50 of total 200 gives 25. A total of 0 gives 0 instead of dividing by zero.
     */
    private fun pct(done: Long, total: Long) =
        if (total > 0) (100 * done / total).toInt().coerceIn(0, 100) else 0

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun packsDir() = File(appContext.filesDir, "packs")
    private fun sourcesDir() = File(appContext.filesDir, "dict-sources")

    /** True once a build finished and all core files are in place. */
    fun installed(): Boolean =
        prefs().getInt("set", 0) == SET &&
            CORE_FILES.all { File(packsDir(), it).isFile }

    /** When the last build finished, in millis, and 0 if there isn't one. */
    fun builtAt(): Long = prefs().getLong("built_at", 0)

    fun isRunning() = running.get()

    /** Schedule the install job, which waits for a network connection. */
    fun start() {
        if (running.get() || installed()) return
        val js = scheduler()
        if (js.getPendingJob(JOB_ID) != null) return       // already queued
        val bytes = DictSources.all.sumOf { it.bytes }
        val job = JobInfo.Builder(JOB_ID, ComponentName(appContext, DictInstallJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .apply {
                // setEstimatedNetworkBytes needs API 28. The estimate is the sum of the declared
                // source sizes, with no upload.
                if (Build.VERSION.SDK_INT >= 28) setEstimatedNetworkBytes(bytes, 0)
            }
            .build()
        state = if (js.schedule(job) == JobScheduler.RESULT_SUCCESS) State.Queued
                else State.Failed("the system refused to schedule the download")
    }

    /** Entry point for the install job. Runs the install on its own thread and calls [whenDone] when it ends. */
    internal fun runForJob(whenDone: () -> Unit) {
        // With the files already installed, the job ends at once and the state is left unchanged.
        if (installed()) return whenDone()
        onEnd = whenDone
        // onEnd is replaced before the running check, so a second job call while a run is in
        // progress swaps in its own callback, and the running thread's finally block calls that
        // latest one.
        if (!running.compareAndSet(false, true)) return   // already running; whenDone is called through onEnd
        state = State.Downloading("", 0, DictSources.all.sumOf { it.bytes })
        thread(name = "dict-install") {
            try {
                var attempt = 0
                while (true) {
                    try {
                        // Only IOException is retried. error() throws IllegalStateException, so an
                        // HTTP error status, a checksum mismatch or too little space fails at once
                        // without a retry.
                        run()
                        state = State.Done
                        break
                    } catch (e: java.io.IOException) {
                        // A connection cut is the network going away. Retry from the resumable part
                        if (++attempt > NETWORK_RETRIES) throw e
                        // Quadratic backoff: 5 s, 20 s, 45 s, then 80 s. The fifth failure is
                        // rethrown, so there are at most five tries in all.
                        val wait = attempt * attempt * 5_000L
                        Diag.crumb("dict", "network error, retry $attempt in ${wait / 1000} s: ${e.message}")
                        // While it waits for a retry, the state shows as Failed with the
                        // exception's class name.
                        state = State.Failed(
                            "waiting for the network (${e.javaClass.simpleName})")
                        Thread.sleep(wait)
                    }
                }
            } catch (e: Exception) {
                Diag.report("dict:install", e)
                state = State.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                running.set(false)
                // The callback is taken and cleared before it is invoked, so one ending calls it
                // at most once even if another run starts right after.
                onEnd?.also { onEnd = null }.let { it?.invoke() }
            }
        }
    }

    private const val NETWORK_RETRIES = 4

    private fun run() {
        val packs = packsDir().apply { mkdirs() }
        val srcDir = sourcesDir().apply { mkdirs() }
        // Room for the downloaded sources, the builder's working set and the output packs
        if (appContext.filesDir.usableSpace < FREE_SPACE_NEEDED)
            error("needs 320 MB free")

        // Fetch & verify
        val dlStart = System.currentTimeMillis()
        val total = DictSources.all.sumOf { it.bytes }
        var before = 0L
        for (s in DictSources.all) {
            download(s, File(srcDir, s.file)) { got ->
                state = State.Downloading(s.file, before + got, total)
            }
            // This adds the declared size, not the bytes received, so the combined progress stays
            // aligned with the sum used for total.
            before += s.bytes
        }
        Diag.crumb("dict", "sources downloaded in ${(System.currentTimeMillis() - dlStart) / 1000} s")

        // Build into .new names
        val buildStart = System.currentTimeMillis()
        state = State.Building("furigana", 0f)
        File(packs, "$READINGS.new").writeText(KanjiReadingsBuilder.build())

        state = State.Building("kanji", 0f)
        KanjidicBuilder.build(srcDir, File(packs, "$KANJI.new"))

        DictBuilder(srcDir) { stage, f -> state = State.Building(stage, f) }
            .build(File(packs, "$DICT.new"))
        Diag.crumb("dict", "built in ${(System.currentTimeMillis() - buildStart) / 1000} s")

        // Moves happen only after all three builds succeed. A build that throws leaves the
        // previous files in place and only .new files behind.
        for (name in CORE_FILES) {
            Files.move(
                File(packs, "$name.new").toPath(),
                File(packs, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        }
        // The set marker is written after the moves. installed() requires both the marker and
        // every core file.
        prefs().edit()
            .putInt("set", SET)
            .putLong("built_at", System.currentTimeMillis())
            .apply()

        // The raw downloads are only needed to run the build
        srcDir.deleteRecursively()
        DictPacks.refreshStates()
        ReadingLayer.dictionariesChanged()
    }

    /**
     * Fetch one source into [target], continuing a partial download where possible. Two attempts,
     * as a download that fails its check is fetched again.
     */
    private fun download(s: DictSources.Source, target: File, onProgress: (Long) -> Unit) {
        if (target.isFile && s.sha256 == null && target.length() > 0) {
            return onProgress(s.bytes)      // Nothing to verify against; trust the earlier download
        }
        if (target.isFile && s.sha256 != null && sha256(target) == s.sha256) {
            return onProgress(s.bytes)
        }
        val part = File(target.path + ".part")
        repeat(2) {
            // Only a source with a checksum resumes a partial file, because only that file can be
            // verified once it is complete. Without a checksum, each attempt starts from zero.
            val have = if (part.isFile && s.sha256 != null) part.length() else 0L
            if (!part.isFile || s.sha256 == null) part.delete()
            val req = Request.Builder().url(s.url).apply {
                if (have > 0) header("Range", "bytes=$have-")
            }.build()
            client.newCall(req).execute().use { resp ->
                // 416: the part already holds the whole file, so the check below decides.
                if (resp.code == 416 && have > 0) return@use
                if (!resp.isSuccessful) error("${s.file}: HTTP ${resp.code}")
                // A server that ignores Range answers 200 and sends the whole file; overwrite
                val resume = resp.code == 206
                val body = resp.body ?: error("${s.file}: empty response")
                FileOutputStream(part, resume).use { out ->
                    val buf = ByteArray(64 * 1024)
                    // On a 206 the bytes already on disk count toward progress. On a 200 the part
                    // file is truncated, so counting starts again at 0.
                    var got = if (resume) have else 0L
                    body.byteStream().use { input ->
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); got += n
                            // Progress is capped at the declared size so a larger file does not
                            // spill into the next source's share of the total.
                            onProgress(minOf(got, s.bytes))
                        }
                    }
                }
            }
            val ok = if (s.sha256 != null) sha256(part) == s.sha256
                     else part.length() > 0 && looksLikeJitenCsv(part)
            if (ok) {
                target.delete()
                // renameTo returning false is treated as fatal, and the part file is kept.
                if (!part.renameTo(target)) error("cannot place ${s.file}")
                return
            }
            // After a failed check the part is deleted, so the second attempt downloads the whole
            // file again.
            part.delete()
        }
        error("${s.file}: download does not match its checksum")
    }

    /** Sources without a checksum: at least confirm the file starts with the expected CSV header. */
    private fun looksLikeJitenCsv(f: File): Boolean =
        f.bufferedReader().use { it.readLine()?.startsWith("Word,") == true }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            // A read of 0 also ends the loop.
            while (true) { val n = input.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
