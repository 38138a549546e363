package com.jalnonia

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash reports: each one is written as a scrubbed JSON file under the app's files dir and
 * later sent, oldest first, to the crash-report endpoint.
 *
 * Each report carries the last thirty diagnostic lines as breadcrumbs, since the trace
 * alone rarely says which action led to it.
 */
object CrashReports {

    /** Maximum number of characters of the stack trace kept. */
    private const val STACK_CAP = 64_000
    /** How many diagnostic breadcrumbs ride along with each report. */
    private const val STEPS = 30

    /** Set once [init] resolves the pending directory; lock-free to read from any thread. */
    @Volatile private var dir: File? = null
    /** Where reports go; a setting so a test or a private build can point it elsewhere. */
    @Volatile var reportUrl = "https://oros-reports.example/oros/api/crash-reports"
    // Short timeouts: delivery is best-effort.
    private val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /** Resolves the pending directory and starts a background send for any reports an
     * earlier process left behind. No network on the calling thread. */
    fun init(ctx: Context) {
        // mkdirs() result is ignored; if the directory cannot be made, later writes fail inside
        // write() and are only logged.
        val d = File(ctx.filesDir, "crash-reports").apply { mkdirs() }
        // Set before pending() is called, since pending() returns an empty list while dir is null.
        dir = d
        // The send runs on its own thread so the caller never waits on the network. No thread is
        // started when nothing is queued.
        if (pending().isNotEmpty()) Thread({ sendPending() }, "crash-send").start()
    }

    /** Reports awaiting delivery, oldest first. Empty until [init] has run. */
    private fun pending(): List<File> =
        dir?.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name } ?: emptyList()

    /** Records an uncaught exception thrown on [thread]. */
    fun recordCrash(thread: Thread, e: Throwable) {
        // A null message gives just the class name and ": ", for example
        // "java.lang.IllegalStateException: ".
        val report = base("crash")
            .put("thread", thread.name)
            .put("message", CrashScrub.scrub("${e.javaClass.name}: ${e.message ?: ""}"))
            .put("stack", CrashScrub.scrub(Log.getStackTraceString(e)).take(STACK_CAP))
        // The stack is cut to STACK_CAP characters after scrubbing, so the cap counts scrubbed
        // text.
        write(report)
    }

    /** Records a process exit of the given [kind]; [happenedAt] is in milliseconds. */
    fun recordExit(kind: String, message: String, traceBase64: String?, happenedAt: Long) {
        // The later put of "happened_at" replaces the value from base(). Integer division turns
        // milliseconds into whole seconds, so 1_234_567 becomes 1_234.
        val report = base(kind)
            .put("message", CrashScrub.scrub(message))
            .put("trace", traceBase64.orEmpty())
            .put("happened_at", happenedAt / 1000)
        write(report)
    }

    /**
     * A fresh envelope: which build, which phone, when, and what the user had just done.
     */
    private fun base(kind: String) = JSONObject()
        .put("kind", kind)
        .put("app_version", BuildConfig.VERSION_NAME)
        .put("build", BuildConfig.FLAVOR + if (BuildConfig.DEBUG) "-debug" else "")
        .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("happened_at", System.currentTimeMillis() / 1000)
        // Scrubbed here as well, not trusted to the call site.
        .put("steps", JSONArray(Diag.recentCrumbs(STEPS).map { CrashScrub.scrub(it) }))

    private fun write(report: JSONObject) {
        val d = dir ?: return // nothing to write to before init
        try {
            // The name starts with the current milliseconds, so sorting by name in pending() gives
            // oldest first while the millisecond values keep the same digit count.
            File(d, "${System.currentTimeMillis()}-${report.optString("kind")}.json")
                .writeText(report.toString())
        } catch (e: Exception) {
            // A failed write is logged and not rethrown, so recording never throws to its caller.
            OrosLog.w("crash report not written: $e")
        }
    }

    /**
     * Hand queued reports to the receiver, oldest first.
     *
     * A 2xx acknowledges the report. A definite rejection (400/413) is acked too: the report
     * can never be accepted, so holding it would block every report queued behind it.
     * Any other failure leaves the file on disk and stops, keeping the order for next time.
     */
    @Synchronized fun sendPending() {
        for (f in pending()) {
            val acked = try {
                val req = Request.Builder()
                    .url(reportUrl)
                    .post(f.readText().toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()
                // use() closes the response. A 2xx, 400 or 413 counts as acknowledged; any other
                // code does not.
                client.newCall(req).execute().use { r ->
                    r.isSuccessful || r.code == 400 || r.code == 413
                }
            } catch (e: Exception) {
                OrosLog.w("crash report not sent yet: $e")
                // A network or read error counts the same as an unacknowledged status.
                false
            }
            // Returning rather than continuing leaves this file and every later one on disk for
            // the next run.
            if (!acked) return // keep order - do not jump ahead of an unsent report
            // The file is deleted only after it is acknowledged.
            f.delete()
        }
    }

    /**
     * Sends pending reports on a separate thread and waits at most [timeoutMs] for it.
     * A report that is not sent stays on disk, so a later [init] retries it.
     */
    fun sendBeforeDying(timeoutMs: Long) {
        val t = Thread({ sendPending() }, "crash-send-final").apply { start() }
        // join() returns after timeoutMs even if the send is still running; that thread is not
        // stopped. A timeout of 0 waits with no limit, and a negative value throws
        // IllegalArgumentException.
        t.join(timeoutMs) // bounded either way
    }
}
