/*
 * Tracks which dictionary packs are on the device and which the server offers, and drives their
 * downloads. The manifest fetch fills remote; download streams one pack into a .part file on its
 * own thread, checks that it parses, renames it into place and records its version; state()
 * combines the download maps, the files on disk and those versions. Every change calls bump so
 * that observers of revision can redraw.
 */
package com.jalnonia

import android.content.Context
import com.jalnonia.jp.Json
import com.jalnonia.jp.builder.DictSources
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The reading packs in `filesDir/packs`: the three core packs built on the device by
 * [DictInstall], and series dictionaries listed by the user's Oros server (`dict-<itemId>`,
 * fetched from `/api/dict/packs`). [revision] changes whenever anything shown about them does.
 */
object DictPacks {
    /**
     * bytes is the download size from the manifest; unpacked is the installed file length, or the
     * manifest figure when the pack is not installed.
     */
    class Pack(val id: String, val label: String, val source: String, val bytes: Long, val unpacked: Long)

    sealed class State {
        object Ready : State()
        data class Downloading(val percent: Int) : State()
        /** Installed, but the server has a newer version. */
        object Stale : State()
        data class Failed(val reason: String) : State()
        object Missing : State()
    }

    enum class ManifestState { IDLE, LOADING, LOADED, NO_SERVER, UNREACHABLE }

    private const val PREFS = "dict_packs"

    @Volatile var revision = 0
        private set
    @Volatile var manifestState = ManifestState.IDLE
        private set

    private var appContext: Context? = null
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    /** Series packs from the last manifest. */
    private class Remote(val pack: Pack, val version: String)
    @Volatile private var remote: List<Remote> = emptyList()
    /**
     * Pack id → percent of a running download; the key also blocks a second download of the same
     * pack.
     */
    private val downloading = ConcurrentHashMap<String, Int>()
    /**
     * Pack id → message of the last failed download, cleared when the pack is retried or deleted.
     */
    private val failed = ConcurrentHashMap<String, String>()
    /**
     * Ids whose download should stop; the download loop checks this set before each read.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()

    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** Something shown about the packs changed. */
    fun bump() { revision++ }

    private fun dir(): File? = appContext?.let { File(it.filesDir, "packs") }
    private fun prefs() = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Core pack ids and the file names their packs carry when installed. */
    private val CORE = linkedMapOf(
        "dict" to DictInstall.DICT, "kanji" to DictInstall.KANJI, "kanji-readings" to DictInstall.READINGS)
    private val CORE_LABELS = mapOf("dict" to "Dictionary", "kanji" to "Kanji", "kanji-readings" to "Kanji readings")

    private fun fileFor(id: String): File? {
        val d = dir() ?: return null
        // Core ids use their install file names; series ids are stored as <id>.json, e.g.
        // dict-42.json.
        return File(d, CORE[id] ?: "$id.json")
    }

    /** The installed file of pack [id], or null. */
    fun file(id: String): File? = fileFor(id)?.takeIf { it.isFile }

    /** The core packs are all installed. */
    fun ready(): Boolean = CORE.keys.all { file(it) != null }

    fun packs(): List<Pack> =
        CORE.keys.map { id -> Pack(id, CORE_LABELS.getValue(id), "device", 0, file(id)?.length() ?: 0) } +
            remote.map { it.pack }

    /**
     * Checked in order: a running download, then a failure, then a missing file. An installed pack
     * the server does not list is Ready, and a listed one is Ready only while its saved version
     * matches the manifest.
     */
    fun state(id: String): State {
        downloading[id]?.let { return State.Downloading(it) }
        failed[id]?.let { return State.Failed(it) }
        if (file(id) == null) return State.Missing
        val r = remote.firstOrNull { it.pack.id == id } ?: return State.Ready
        return if (prefs()?.getString("v.$id", null) == r.version) State.Ready else State.Stale
    }

    /** Rescans the packs. */
    fun refreshStates() {
        // Rebuilds each entry with the current file length, so installed sizes show after a
        // download or a delete.
        remote = remote.map { r -> Remote(Pack(r.pack.id, r.pack.label, r.pack.source, r.pack.bytes,
            file(r.pack.id)?.length() ?: r.pack.unpacked), r.version) }
        bump()
    }

    /** With the engine on and the core packs missing, starts the install. */
    fun ensureRequired() {
        if (ReadingLayer.enabled && !ready() && !DictInstall.isRunning()) DictInstall.start()
    }

    /**
     * Base URL and login token, or null when either is missing; every series request needs both.
     */
    private fun server(): Pair<String, String>? {
        val url = Config.serverUrl
        if (url.isEmpty()) return null
        // only a signed-in server lists series packs
        val token = appContext?.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)?.getString("login_token", null)
            ?: return null
        return url to token
    }

    private fun get(path: String): okhttp3.Response {
        val (url, token) = server() ?: throw IOException("no server")
        val b = Request.Builder().url("$url/api/$path")
        if (token.isNotEmpty()) b.header("Authorization", "Bearer $token")
        return client.newCall(b.build()).execute()
    }

    /** Fetches the list of series packs from the user's Oros server, in the background. */
    fun refreshManifest() {
        // Without a server there is nothing to fetch, so the state is set at once and no thread
        // starts.
        if (server() == null) { manifestState = ManifestState.NO_SERVER; bump(); return }
        manifestState = ManifestState.LOADING; bump()
        thread(name = "dict-manifest") {
            manifestState = try {
                val text = get("dict/packs").use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    r.body?.string() ?: ""
                }
                // The manifest is a JSON list of objects. Entries without an id are dropped and
                // the rest are prefixed, so id 42 becomes pack dict-42. An answer that is not a
                // list throws and marks the manifest unreachable.
                remote = (Json.parse(text) as List<*>).mapNotNull { m ->
                    m as? Map<*, *> ?: return@mapNotNull null
                    val item = m["id"]?.toString() ?: return@mapNotNull null
                    val id = "dict-$item"
                    Remote(Pack(id, m["label"]?.toString() ?: item, "server",
                        (m["bytes"] as? Number)?.toLong() ?: 0,
                        file(id)?.length() ?: (m["unpacked"] as? Number)?.toLong() ?: 0),
                        m["version"]?.toString() ?: "")
                }
                ManifestState.LOADED
            } catch (e: Exception) {
                Diag.report("dict:manifest", e)
                ManifestState.UNREACHABLE
            }
            bump()
        }
    }

    /** Downloads series pack [id] (`dict-<itemId>`). */
    fun download(id: String) {
        val r = remote.firstOrNull { it.pack.id == id } ?: return
        val target = fileFor(id) ?: return
        // putIfAbsent makes this the only download of the pack until the finally block removes the
        // key.
        if (downloading.putIfAbsent(id, 0) != null) return
        failed.remove(id); cancelled.remove(id); bump()
        thread(name = "dict-pack") {
            val part = File(target.path + ".part")
            try {
                get("dict/packs/${id.removePrefix("dict-")}").use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("empty response")
                    // Falls back to the manifest size when the response gives no length; with
                    // neither, no percent is shown.
                    val total = body.contentLength().takeIf { it > 0 } ?: r.pack.bytes
                    target.parentFile?.mkdirs()
                    part.outputStream().use { out ->
                        body.byteStream().use { input ->
                            val buf = ByteArray(64 * 1024); var got = 0L
                            while (true) {
                                // Cancellation is signalled by InterruptedException, whose handler
                                // only removes the partial file and records no failure.
                                if (id in cancelled) throw InterruptedException()
                                val n = input.read(buf); if (n < 0) break
                                out.write(buf, 0, n); got += n
                                // Example: 3 MB of a 12 MB pack gives 25.
                                if (total > 0) { downloading[id] = (100 * got / total).toInt().coerceIn(0, 100); bump() }
                            }
                        }
                    }
                }
                // it must parse as a series dictionary before it replaces the old one
                Json.parse(part.readText()) as List<*>
                // The old file is removed first so that the rename can take its place.
                target.delete()
                if (!part.renameTo(target)) throw IOException("cannot place ${target.name}")
                // Saving the manifest version is what turns Stale into Ready in state().
                prefs()?.edit()?.putString("v.$id", r.version)?.apply()
                ReadingLayer.dictionariesChanged()
            } catch (e: InterruptedException) {
                part.delete()
            } catch (e: Exception) {
                part.delete()
                Diag.report("dict:pack", e, id)
                failed[id] = "failed: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                downloading.remove(id)
                // Runs on every outcome, so sizes and states are redrawn even after a failure or a
                // cancel.
                refreshStates()
            }
        }
    }

    /**
     * Only a running download can be cancelled; the flag stays until that pack's next download
     * clears it.
     */
    fun cancel(id: String) { if (downloading.containsKey(id)) cancelled.add(id); bump() }

    fun delete(id: String) {
        file(id)?.delete()
        prefs()?.edit()?.remove("v.$id")?.apply()
        failed.remove(id)
        ReadingLayer.dictionariesChanged()
        refreshStates()
    }

    /** Downloads every series pack that is missing, outdated or failed. */
    fun downloadAll() {
        // Starts Missing, Stale and Failed packs; download itself skips a pack that is already
        // downloading.
        for (p in remote) if (state(p.pack.id).let { it !is State.Ready && it !is State.Downloading }) download(p.pack.id)
    }

    /** Deletes every pack, core and series. */
    fun deleteAll() {
        // Removes every file in the packs folder, core packs and partial downloads included, and
        // forgets all saved versions.
        dir()?.listFiles()?.forEach { it.deleteRecursively() }
        prefs()?.edit()?.clear()?.apply()
        failed.clear()
        ReadingLayer.dictionariesChanged()
        refreshStates()
    }

    fun installedBytes(): Long = dir()?.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0

    /** Everything downloaded in full: the dictionary sources plus every series pack. */
    fun totalBytes(): Long = DictSources.all.sumOf { it.bytes } + remote.sumOf { it.pack.bytes }
}
