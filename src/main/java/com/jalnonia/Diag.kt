package com.jalnonia

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

// Phone-side error reporting. Caught errors funnel through here:
// logcat + a small crumb ring + a bounded outbound queue that a background thread
// ships to the backend via OrosApi.postDebugEvents.
//
// Rules for call sites:
//   - Diag.report(tag, e) instead of `} catch(e:` blocks that only drop/log; the
//     report says WHICH function broke and with what stack.
//   - Paths that fire every frame should use crumb() rather than report().
object Diag {
    private const val CRUMB_CAP = 64
    private const val QUEUE_CAP = 200
    private const val FLUSH_INTERVAL_MS = 15_000L
    private const val FLUSH_BATCH = 50
    private const val REPEAT_COOLDOWN_MS = 60_000L
    private const val TRACE_CAP = 600_000

    private val crumbs = ArrayDeque<String>()
    private val queue = ConcurrentLinkedQueue<JSONObject>()
    private val lastReport = HashMap<String, Long>()   // tag:errorClass -> last send
    private val suppressed = HashMap<String, Int>()

    @Volatile private var api: OrosApi? = null
    @Volatile private var session = "preauth"
    @Volatile var toastMsg: String? = null   // errors the user should see
    @Volatile var toastInfo: Boolean = false // false = error, true = info
    @Volatile var toastAtMs: Long = 0        // when the toast was set

    /** Attach the authed api once auth succeeds. */
    fun attach(authedApi: OrosApi, username: String, deviceId: String) {
        // Events queued before this keep "preauth", since the session is stamped at report time.
        session = deviceId.take(8) + "-v" + BuildConfig.VERSION_NAME
        api = authedApi
        crumb("diag", "attached as $username session=$session queued=${queue.size}")
    }
    @Volatile private var flusher: Thread? = null

    /** Install the process-wide crash handler: a crashing thread ships its stack to the backend
     *  before the process dies (or via the exit-reason report on the next start). Also starts
     *  the background flush thread. */
    fun install() {
        val chained = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { th, e ->
            try {
                CrashReports.recordCrash(th, e)
                // The process dies right after this handler returns, so send with a bounded wait.
                CrashReports.sendBeforeDying(timeoutMs = 2000)
                report("crash", e, "thread=${th.name}", rateLimit = false)
                flushNow(blockingMs = 2500)
            } catch (_: Exception) { /* never let the crash handler itself throw */ }
            // Called even if reporting threw, so the previous handler still runs.
            chained?.uncaughtException(th, e)
        }
        // A second install() call reuses the running flusher rather than starting another.
        if (flusher == null) {
            flusher = Thread {
                while (true) {
                    // Sleeps before the first flush, so nothing ships until 15 s after install.
                    Thread.sleep(FLUSH_INTERVAL_MS)
                    try { flushNow() } catch (e: Exception) { OrosLog.w("diag flush: $e") }
                }
            }.apply { name = "diag-flusher"; isDaemon = true; start() }
        }
    }

    /** Pull this process's previous death causes and ship them; a seen-timestamp dedupes
     *  across launches. API 30+. */
    fun reportLastExits(context: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            val prefs = context.getSharedPreferences("diag", Context.MODE_PRIVATE)
            val seen = prefs.getLong("exit_ts3", 0L)
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 6).sortedBy { it.timestamp }
            var newest = seen
            for (x in exits) {
                // Exits are sorted ascending and filtered by the stored timestamp, so each exit
                // ships once across launches.
                if (x.timestamp <= seen) continue
                // Advanced before the skip below, so user-requested and self exits are also marked
                // seen and never re-examined.
                newest = maxOf(newest, x.timestamp)
                // USER_REQUESTED (force-stop / update) and EXIT_SELF are not crashes the user can act on.
                if (x.reason == ApplicationExitInfo.REASON_USER_REQUESTED ||
                    x.reason == ApplicationExitInfo.REASON_EXIT_SELF) continue
                val t = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(x.timestamp))
                val detail = "reason=${exitReasonName(x.reason)} status=${x.status} at $t " +
                    "importance=${x.importance} pss=${x.pss / 1024}MB rss=${x.rss / 1024}MB" +
                    (x.description?.let { " — $it" } ?: "")
                report("exit", msg = detail, rateLimit = false)
                val kind = when (x.reason) {
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                    ApplicationExitInfo.REASON_ANR -> "anr"
                    else -> null
                }
                // Native crashes and ANRs also ship their runtime trace (slimmed, capped, base64).
                var evidence: String? = null
                if (x.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    x.reason == ApplicationExitInfo.REASON_ANR) {
                    try {
                        x.traceInputStream?.use { stream ->
                            val raw = stream.readBytes()
                            // Slim the trace down (see [Tombstone]); fall back to the raw bytes.
                            val tomb = try { Tombstone.slim(raw) } catch (e: Exception) {
                                report("diag:slim", e); raw
                            }
                            // A trace over the cap is cut to its first 600,000 bytes, which is
                            // 800,000 base64 characters.
                            val kept = if (tomb.size > TRACE_CAP) tomb.copyOf(TRACE_CAP) else tomb
                            evidence = Base64.encodeToString(kept, Base64.NO_WRAP)
                            report("exit:trace", msg = "ts=${x.timestamp} reason=${exitReasonName(x.reason)} " +
                                "bytes=${raw.size} slim=${tomb.size} base64:" + evidence, rateLimit = false)
                        }
                    } catch (e: Exception) { report("diag:trace", e) }
                }
                // Only native crashes and ANRs are recorded here; other exits are only reported.
                kind?.let { CrashReports.recordExit(it, detail, evidence, x.timestamp) }
            }
            // Written only after the whole list is processed, so an exception above leaves the old
            // mark and the next launch retries those exits.
            if (newest != seen) prefs.edit().putLong("exit_ts3", newest).apply()
        } catch (e: Exception) { report("diag:exits", e) }
    }

    private fun exitReasonName(r: Int) = when (r) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "UNKNOWN($r)"
    }

    /** Show a message to the user; `info` marks it as informational rather than an error. */
    fun toast(msg: String, info: Boolean = false) {
        toastInfo = info
        toastMsg = msg
        // Written last, after the message and its kind.
        toastAtMs = System.currentTimeMillis()
    }

    /** Last N breadcrumbs, for an on-screen debug console. */
    fun recentCrumbs(n: Int): List<String> = synchronized(crumbs) { crumbs.toList().takeLast(n) }

    /** Drop one line into the crumb ring (shipped with the next report) — for code
     *  paths that are suspicious but not errors. */
    fun crumb(tag: String, msg: String) {
        OrosLog.i("[$tag] $msg")
        synchronized(crumbs) {
            crumbs.addLast("[$tag] $msg")
            while (crumbs.size > CRUMB_CAP) crumbs.removeFirst()
        }
    }

    /** Dump the relevant slice of our own logcat (codec, pipeline, surface keywords, newest
     *  `lines`; capped to the last `maxBytes` characters). */
    fun logcatTail(lines: Int = 1500, maxBytes: Int = 120_000): String = try {
        val pid = android.os.Process.myPid()
        val p = ProcessBuilder("logcat", "-d", "-t", "$lines", "-v", "time", "--pid=$pid")
            .redirectErrorStream(true).start()
        // Output is read to the end before waiting, so a full pipe cannot stall logcat.
        val out = try { p.inputStream.bufferedReader().use { it.readText() } } finally { p.destroy() }
        p.waitFor()
        // Keep the codec/pipeline/render neighborhood, drop noise.
        val keep = Regex("CCodec|Codec2|C2Bq|C2Buffer|C2Client|BufferQueue|MediaCodec|SurfaceUtils|" +
            "GraphicBufferSource|SurfaceTexture|GLConsumer|ACodec|OMX|DMCodecAdapter|ExoPlayer|" +
            "AudioTrack|Oros|VideoSurface|Surface|hwc|HwBinder|hidl")
        val filtered = out.lineSequence().filter { keep.containsMatchIn(it) && !it.contains("D PERF") }
            .joinToString("\n")
        // The newest characters are kept.
        if (filtered.length > maxBytes) filtered.takeLast(maxBytes) else filtered
    } catch (e: Exception) { report("diag:logcat", e); "" }

    /** Memory snapshot (PSS, graphics, native, Java heap, JVM used, code) reported under `tag`,
     *  in MB. */
    fun reportMemory(tag: String) {
        val mi = Debug.MemoryInfo()
        Debug.getMemoryInfo(mi)
        // Stats come in KB; adding 512 rounds to the nearest MB, e.g. 1536 KB gives 2 MB. A
        // missing or non-numeric stat counts as 0.
        fun mb(stat: String): Long = ((mi.getMemoryStat(stat)?.toLongOrNull() ?: 0L) + 512) / 1024
        val rt = Runtime.getRuntime()
        report(tag, msg = "pss ${mb("summary.total-pss")}MB graphics ${mb("summary.graphics")}MB " +
            "native ${mb("summary.native-heap")}MB java ${mb("summary.java-heap")}MB " +
            "(jvm used ${(rt.totalMemory() - rt.freeMemory()) / 1048576}MB) " +
            "code ${mb("summary.code")}MB", rateLimit = false)
    }

    /** Record an error: a logcat headline and an entry (with stack and recent crumbs) on the
     *  outbound queue. With rateLimit, repeats of the same (tag,class) within 60s are counted,
     *  not re-sent. */
    fun report(tag: String, e: Throwable? = null, msg: String = "",
               rateLimit: Boolean = true, toast: String? = null) {
        if (toast != null) toast(toast)   // user-visible error: show it on screen
        // A report with no throwable uses "-", so message-only reports under one tag share a
        // cooldown.
        val key = "$tag:${e?.javaClass?.simpleName ?: "-"}"
        var dup = 0
        if (rateLimit) {
            val now = System.currentTimeMillis()
            synchronized(lastReport) {
                // A key never seen reads as 0, so its first report always passes. Repeats within
                // 60 s only bump the suppressed count, which rides on the next report that does go
                // out.
                if (now - (lastReport[key] ?: 0L) < REPEAT_COOLDOWN_MS) {
                    suppressed[key] = (suppressed[key] ?: 0) + 1
                    return
                }
                lastReport[key] = now
                dup = suppressed.remove(key) ?: 0
            }
        }
        val head = "$tag${if (msg.isNotEmpty()) " — $msg" else ""}${if (e != null) " — $e" else ""}" +
            if (dup > 0) " (+$dup suppressed)" else ""
        OrosLog.e(head)
        val detail = buildString {
            appendLine(head)
            if (e != null) {
                e.stackTrace.take(10).forEach { appendLine("  at $it") }
                e.cause?.let { appendLine("caused by $it") }
            }
            appendLine("crumbs:")
            // Only the last 12 of up to 64 crumbs go into each report.
            synchronized(crumbs) { crumbs.takeLast(12).forEach { appendLine("  $it") } }
        }
        queue.add(JSONObject().put("session", session).put("event", "error:$tag")
            .put("ts_client", System.currentTimeMillis() / 1000.0).put("detail", detail))
        // Trimming drops the oldest entries first. Failed sends re-added at the tail count toward
        // this cap too, so a long outage keeps only the newest 200.
        while (queue.size > QUEUE_CAP) queue.poll()
    }

    /** Ship queued reports; keep them queued if there's no auth yet or the send fails. */
    private fun flushNow(blockingMs: Long = 0) {
        // Before attach() events just accumulate, still bounded by QUEUE_CAP.
        val a = api ?: return
        if (queue.isEmpty()) return
        val run = Runnable {
            while (true) {
                val batch = ArrayList<JSONObject>(FLUSH_BATCH)
                while (batch.size < FLUSH_BATCH) { val j = queue.poll() ?: break; batch.add(j) }
                if (batch.isEmpty()) return@Runnable
                // A failed batch goes back on the tail, behind anything queued meanwhile, so order
                // is not kept across a failed send; the loop stops rather than retrying at once.
                if (!a.postDebugEvents(batch)) { batch.forEach { queue.add(it) }; return@Runnable }
            }
        }
        if (blockingMs > 0) {
            // Bound a wedged send, then return.
            val t = Thread(run).apply { isDaemon = true }
            // The send runs on a daemon thread so the join can time out. Batches it already polled
            // are lost if the process dies before it finishes.
            t.start(); t.join(blockingMs)
        } else run.run()
    }
}
