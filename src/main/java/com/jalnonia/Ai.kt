package com.jalnonia

import android.content.Context
import android.os.Build
import com.jalnonia.v2.CardAi
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Optional AI explanation of the current sentence + the word, answered by the Oros server's AI
 * via [Ai.explain].
 */
object Ai {

    /** A failure carrying a ready-made, user-facing reason. */
    class Failure(message: String) : Exception(message)

    /** What a tapped word is an excerpt OF. */
    enum class Source(val id: String) { BOOK("book"), ARTICLE("article"), VIDEO("video") }

    private const val PREFS = "player_prefs"
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The server's AI provider/model, also sent as context with reports — cached and refreshed
     * in the background, never fetched on the caller's thread.
     */
    @Volatile var serverProvider: String? = null
        private set
    @Volatile var serverModel: String? = null
        private set
    @Volatile private var statusAt = 0L

    @Volatile private var statusFor: OrosApi? = null
    /** True while a status fetch is in flight — one at a time. */
    internal val checking = AtomicBoolean(false)
    /**
     * 5 * 60_000 = 300,000 ms, five minutes.
     */
    private const val STATUS_TTL_MS = 5 * 60_000L

    /**
     * Whether the Oros server can currently answer AI questions.
     *
     * Never touches the network on the caller's thread: the status is fetched off-thread and
     * cached, and a stale reading starts a fetch rather than waiting for one.
     */
    fun serverReady(api: OrosApi?): Boolean {
        if (api == null) return false
        // Refresh periodically AND whenever the api instance changes.
        val known = statusFor == api
        val stale = !known || System.currentTimeMillis() - statusAt > STATUS_TTL_MS
        // compareAndSet lets only one caller start a fetch; the others return the cached answer
        // meanwhile.
        if (stale && checking.compareAndSet(false, true)) {
            thread(name = "ai-status") {
                try {
                    val s = api.aiStatus()
                    serverProvider = s?.first
                    serverModel = s?.second
                    // Written after provider and model, so a caller that sees this api as known
                    // also sees its model.
                    statusFor = api
                    // If aiStatus throws, statusFor and statusAt stay unchanged, so the next call
                    // starts another fetch.
                    statusAt = System.currentTimeMillis()
                } catch (_: Exception) {
                    // A failed fetch stays unknown, so a later call tries again.
                } finally {
                    // Cleared even on failure, so one failed fetch never blocks later ones.
                    checking.set(false)
                }
            }
        }
        // False until the first fetch for this api completes; a stale but known reading still
        // answers from the cache.
        return known && serverModel != null
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Blank means no override; explanationLanguage then falls back to Lang.current.
     */
    fun lang(ctx: Context): String = prefs(ctx).getString("ai_lang", "") ?: ""
    fun setLang(ctx: Context, l: String) = prefs(ctx).edit().putString("ai_lang", l).apply()

    /**
     * The language the AI explains in — the app's own language by default, or the override the
     * user picked. Sent to the server as a full word rather than a code.
     */
    fun explanationLanguage(ctx: Context): String =
        when (lang(ctx).ifBlank { Lang.current }) {
            "fr" -> "French"
            "ja" -> "Japanese"
            else -> "English"
        }

    /**
     * Explain the current sentence + the word, using the Oros server's AI; the prompt lives on
     * the server.
     */
    @Throws(Failure::class, IOException::class, JSONException::class)
    fun explain(
        ctx: Context, api: OrosApi,
        ask: CardAi.Ask,
    ): String = api.aiExplain(JSONObject()
        .put("sentence", ask.sentence)
        .put("context", ask.context)
        .put("word", ask.word ?: "")
        .put("source", ask.source.id)
        .put("title", ask.title)
        .put("synopsis", ask.synopsis)
        .put("names", JSONArray(ask.names))
        .put("language", explanationLanguage(ctx))
        .put("device_id", SettingsSync.deviceId(ctx))
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("app_version", BuildConfig.VERSION_NAME))

    /** Where [report] posts; a setting so tests and a local setup can point it elsewhere. */
    @Volatile var reportUrl = "https://oros-server.example/oros/api/ai-reports"

    /**
     * Send an answer to the server for review. Returns whether the server accepted the report.
     */
    @Throws(IOException::class, JSONException::class)
    fun report(
        ctx: Context, reason: String,
        sentence: String, word: String?,
        title: String, answer: String,
    ): Boolean {
        // Provider and model are whatever the last status fetch cached, sent empty if none has
        // finished.
        val body = JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("provider", serverProvider ?: "")
            .put("model", serverModel ?: "")
            .put("language", explanationLanguage(ctx))
            .put("reason", reason)
            .put("book", title)
            .put("word", word ?: "")
            .put("sentence", sentence)
            .put("answer", answer)
        val req = Request.Builder()
            .url(reportUrl)
            .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
        // use closes the response. Only the HTTP status decides the result: a non-2xx reply
        // returns false, while network errors still throw IOException.
        return client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                Diag.report("ai:report", null, "HTTP ${r.code}")
            }
            r.isSuccessful
        }
    }

    /** The reasons a reader can give, as (key, label) pairs. */
    val REPORT_REASONS = listOf(
        "offensive" to "Offensive or hateful",
        "harmful" to "Harmful or dangerous",
        "wrong" to "Wrong or misleading",
        "other" to "Something else",
    )
}
