package com.jalnonia

import android.content.Context
import android.content.SharedPreferences
import kotlin.concurrent.thread

/**
 * Device side of the JLPT cloud sync. Answers are recorded locally the instant
 * they're tapped (instant UI, offline-safe), queued in [Jlpt.Progress], and
 * posted to the OROS backend. A sync pulls the server state back in and merges it.
 *
 * Persists to the `player_prefs` SharedPreferences under its own key.
 */
object JlptSync {
    private const val KEY = "jlpt_progress"

    private lateinit var ctx: Context
    private val lock = Any()
    private var progress = Jlpt.Progress()
    @Volatile private var loaded = false

    @Volatile var syncing = false
        private set
    /** Result of the most recent cloud sync. */
    @Volatile var lastSyncOk: Boolean = false
        private set

    /** Restore persisted progress so answers survive app restarts offline. */
    fun init(context: Context) {
        // This must run before any set, clear or flush, because persist reads ctx.
        ctx = context.applicationContext
        synchronized(lock) {
            progress = Jlpt.Progress.fromJson(
                ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getString(KEY, null))
            loaded = true
        }
    }

    private fun prefs() = ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    private fun persist() = synchronized(lock) { prefs().edit().putString(KEY, progress.toJson()).apply() }

    fun answer(exam: String, qkey: String): Int = synchronized(lock) { progress.answer(exam, qkey) }
    fun answersFor(exam: String) = synchronized(lock) { progress.answersFor(exam) }
    fun pendingCount(): Int = synchronized(lock) { progress.pendingRows().size + progress.pendingAttempts().size }
    fun attempt(exam: String, block: String) = synchronized(lock) { progress.attempt(exam, block) }

    /** All options attempts recorded for an exam. */
    fun attemptsFor(exam: String) = synchronized(lock) { progress.attemptsFor(exam) }

    /** Record one options attempt's timing and sync it to OROS. */
    fun setAttempt(api: OrosApi?, exam: String, block: String, s: Long, e: Long) {
        synchronized(lock) {
            progress.setAttempt(Jlpt.Attempt(
                exam, block, s, e, System.currentTimeMillis()))
        }
        persist()
        if (api != null) thread { flush(api) }
    }

    /** Erase answers locally and push the cleared state to the server. */
    fun clearAnswers(api: OrosApi?, exam: String, qkeys: List<String>) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // Only non-zero answers are rewritten, so clearing an already empty question queues
            // nothing. All cleared rows share one timestamp.
            for (k in qkeys) if (progress.answer(exam, k) != 0) progress.set(exam, k, 0, now)
        }
        persist()
        if (api != null) thread { flush(api) }
    }

    /** Record an answer (0 = clear) and sync it to OROS in the background. */
    fun set(api: OrosApi?, exam: String, qkey: String, a: Int) {
        synchronized(lock) { progress.set(exam, qkey, a, System.currentTimeMillis()) }
        persist()
        if (api != null) thread { flush(api) }
    }

    /** Push pending changes; acknowledge what the server accepted. */
    fun flush(api: OrosApi) {
        val rows = synchronized(lock) { progress.pendingRows() }
        if (rows.isNotEmpty() && api.postJlptProgress(rows)) {
            synchronized(lock) { progress.acknowledge(rows) }
            persist()
        }
        val attempts = synchronized(lock) { progress.pendingAttempts() }
        if (attempts.isNotEmpty() && api.postJlptAttempts(attempts)) {
            synchronized(lock) { progress.acknowledgeAttempts(attempts) }
            persist()
        }
    }

    /** Pull the server's state and merge it in. */
    fun sync(api: OrosApi) {
        // Returns at once while another sync runs. The finally clears the flag even when a call
        // throws.
        synchronized(lock) { if (syncing) return; syncing = true }
        try {
            // Local changes are pushed before fetching, so the merge runs against server state
            // that already holds them.
            flush(api)
            val rows = api.fetchJlptProgress()
            val attempts = api.fetchJlptAttempts()
            // Attempts merge only when the rows fetch succeeded, and lastSyncOk tracks that fetch
            // alone.
            if (rows != null) {
                synchronized(lock) {
                    for (r in rows) progress.merge(r)
                    if (attempts != null) for (a in attempts) progress.mergeAttempt(a)
                }
                persist()
                lastSyncOk = true
            } else {
                lastSyncOk = false
            }
        } finally { syncing = false }
    }
}
