package com.jalnonia

import android.content.Context
import com.jalnonia.jp.Dict
import com.jalnonia.jp.DictFile
import com.jalnonia.jp.Furigana
import com.jalnonia.jp.Kanjidic
import com.jalnonia.jp.KuromojiAnalyzer
import com.jalnonia.jp.LayeredDict
import com.jalnonia.jp.MemoDict
import com.jalnonia.jp.Packs
import com.jalnonia.jp.SeriesDict
import com.jalnonia.jp.Slices
import com.jalnonia.jp.XrtBuilder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * Local reading layer: builds the XRT (dictionary table, per-cue words with
 * dictionary refs, inflections and furigana) from dictionary packs on the
 * device.
 */
object ReadingLayer {
    const val ENGINE_VERSION = 1000
    private const val PREFS = "player_prefs"
    private const val KEY_ENABLED = "reading_engine_local"

    /**
     * init must run before enabled, prefs or any pack access, or this lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /** Bumped whenever the dictionary state changes so observers can re-key
     *  off it. */
    @Volatile
    var generation: Int = 0
        private set

    /** Drop the loaded dictionaries. Series dicts and the analyzer are kept
     *  only for series that still have a registered user dictionary. */
    fun dictionariesChanged() {
        jitendex = null; memo = null; kanjidic = null; kanjiReadings = emptyMap()
        synchronized(seriesDicts) {
            // Only series with registered JSON keep their dictionary; pack-loaded entries are
            // dropped so the next seriesDict call reads the pack again.
            seriesDicts.keys.retainAll(userDictJson.keys)
        }
        // Read the volatile once so the null check and the lookup see the same series.
        val series = analyzerSeries
        if (series != null && !userDictJson.containsKey(series)) {
            analyzer = null; analyzerSeries = null
        }
        // Observers compare this value to notice that cached lookups are stale.
        generation++
        Diag.crumb("engine", "dictionaries changed (generation $generation)")
    }

    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** Whether the local engine is switched on; defaults to on. Turning it
     *  off releases the engine state. */
    var enabled: Boolean
        get() = prefs().getBoolean(KEY_ENABLED, true)
        set(v) {
            prefs().edit().putBoolean(KEY_ENABLED, v).apply()
            // Turning the engine off also drops the cached dictionaries and analyzer; turning it
            // on reloads them lazily.
            if (!v) release()
            Diag.crumb("engine", "local reading engine ${if (v) "on" else "off"}")
        }

    private fun prefs() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The local engine may serve only when the flag is on AND the dictionary
     *  packs are ready. */
    fun active(): Boolean = enabled && DictPacks.ready()

    /** Drop pinned engine state (dictionaries / analyzer); it is
     *  re-initialised lazily on next use. */
    fun release() {
        analyzer = null; analyzerSeries = null
        jitendex = null; memo = null; kanjidic = null; kanjiReadings = emptyMap()
        synchronized(seriesDicts) { seriesDicts.clear() }
    }

    /** Build the XRT from the on-device packs, or null if the engine can't
     *  run (inactive, blank input, no dictionary, analyzer failure). No
     *  analysis runs here: every cue carries a LazyWords that analyses its
     *  text on first access. */
    fun build(srt: String, itemId: String, hash: String, track: Int): OrosApi.XRT? {
        if (!active()) return null
        if (srt.isBlank()) return null  // nothing to analyse
        return try {
            // Fetched before the analyzer so no analyzer is built when the dictionary pack is
            // missing.
            val jit = jitendex() ?: return null
            val builder = XrtBuilder(analyzerFor(itemId) ?: return null,
                jit, seriesDict(itemId),
                kanjiReadings, memo)
            val cues = XrtBuilder.parseSrt(srt)
            // An SRT with no parseable cues gives null rather than an empty XRT.
            if (cues.isEmpty()) return null
            val xrtCues = cues.map { c ->
                OrosApi.XRTCue(c.startMs, c.endMs, words = LazyWords(builder, c.text))
            }
            Diag.crumb("engine", "$itemId/$hash: ${xrtCues.size} cues parsed, words on demand")
            OrosApi.XRT(
                version = ENGINE_VERSION,
                dict = DictView(builder),
                cues = xrtCues,
            )
        } catch (e: Exception) {
            // Any failure while parsing or building turns into null after it is reported.
            Diag.report("engine:build", e, "$itemId/$hash")
            null
        }
    }

    /** The same reading pipeline over arbitrary text (no SRT): one cue per
     *  paragraph, stamped with the paragraph index as start and index + 1 as
     *  end. Null exactly like build() when the engine can't run. */
    fun analyzeParagraphs(paragraphs: List<String>, itemId: String): OrosApi.XRT? {
        if (!active()) return null
        return try {
            val jit = jitendex() ?: return null
            val builder = XrtBuilder(analyzerFor(itemId) ?: return null,
                jit, seriesDict(itemId),
                kanjiReadings, memo)
            OrosApi.XRT(
                version = ENGINE_VERSION,
                dict = DictView(builder),
                cues = paragraphs.mapIndexed { i, p ->
                    OrosApi.XRTCue(i.toLong(), (i + 1).toLong(), words = LazyWords(builder, p))
                },
            )
        } catch (e: Exception) {
            Diag.report("engine:text", e, itemId)
            null
        }
    }

    private val preloading = AtomicBoolean(false)

    /** Load the kuromoji dictionary in the background while the engine is
     *  enabled. No-op if it is already loaded or a preload is running. */
    fun preload() {
        // Skipped when disabled or already loaded, before the flag is claimed.
        if (!enabled || KuromojiAnalyzer.dictionaryLoaded) return
        // Only the caller that flips the flag starts a thread; the finally block clears it so a
        // failed preload can be retried.
        if (!preloading.compareAndSet(false, true)) return
        thread(name = "engine-preload") {
            val t0 = System.currentTimeMillis()
            try {
                KuromojiAnalyzer.preload()
                Diag.crumb("engine", "ipadic preloaded in ${System.currentTimeMillis() - t0}ms")
            } catch (e: Exception) {
                Diag.report("engine:preload", e)
            } finally {
                preloading.set(false)
            }
        }
    }

    /** Load the dictionary and this item's analyzer in the background.
     *  No-op while inactive. */
    fun warm(itemId: String) {
        if (!active()) return
        thread(name = "engine-warm") {
            try {
                jitendex(); analyzerFor(itemId)
            } catch (e: Exception) {
                Diag.report("engine:warm", e, itemId)
            }
        }
    }

    /** Reader slices for the local engine: the series dictionary layered over
     *  the memoized dictionary, plus the kanji catalogue. Null while inactive
     *  or when no dictionary is available. */
    fun slices(itemId: String): Slices? {
        if (!active()) return null
        // Reuses the memo when it exists; otherwise wraps the dictionary and caches the result.
        val dict = memo ?: jitendex()?.let { MemoDict(it).also { m -> memo = m } } ?: return null
        return Slices(LayeredDict(seriesDict(itemId), dict), kanjidic())
    }

    /** Furigana spans for a term/reading pair over the loaded kanji readings;
     *  empty when none can be computed. */
    fun rubies(term: String, reading: String): List<Furigana.Ruby> {
        return Furigana.compute(term, reading, kanjiReadings) ?: emptyList()
    }

    fun kanjidic(): Kanjidic? {
        // Only a successful parse is cached, so a failed or missing kanji pack is tried again on
        // the next call.
        kanjidic?.let { return it }
        val f = DictPacks.file("kanji") ?: return null
        return try { Kanjidic.parse(f.readText()).also { kanjidic = it } }
        catch (e: Exception) { Diag.report("engine:kanjidic", e); null }
    }

    @Volatile
    private var jitendex: Dict? = null
    @Volatile
    private var memo: MemoDict? = null
    @Volatile
    private var kanjidic: Kanjidic? = null
    @Volatile
    private var kanjiReadings: Map<String, List<String>> = emptyMap()

    /** Per-series dictionaries keyed by itemId; a null value marks a series
     *  without a dictionary pack. Guarded by its own monitor. */
    private val seriesDicts = HashMap<String, SeriesDict?>()
    /** Registered series dictionary JSON keyed by itemId, the first source of
     *  the kuromoji user dictionary. */
    private val userDictJson = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Register one series dictionary JSON for itemId. */
    fun registerSeriesDict(itemId: String, json: String) = registerSeriesDicts(itemId, listOf(json))

    /** Merge several term-bank JSON arrays, keeping the first entry for each
     *  trimmed, non-empty term, and register the result as the series
     *  dictionary and the user dictionary source. */
    fun registerSeriesDicts(itemId: String, jsons: List<String>) {
        try {
            val merged = JSONArray()
            val seen = HashSet<String>()
            for (json in jsons) {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    val term = e.optString("term").trim()
                    // seen.add is false for a repeat, so the first occurrence across all arrays
                    // wins; "猫" in the first array drops " 猫" in the second. The stored entry
                    // keeps its untrimmed term.
                    if (term.isNotEmpty() && seen.add(term))
                        merged.put(e)
                }
            }
            val text = merged.toString()
            // Packs.seriesDict runs before anything is stored, so a parse failure leaves both the
            // series dictionary and userDictJson unchanged.
            synchronized(seriesDicts) { seriesDicts[itemId] = Packs.seriesDict(text) }
            userDictJson[itemId] = text
            // Drop an analyzer built for this series so the next use picks up
            // the new user dictionary.
            synchronized(this) {
                if (analyzerSeries == itemId) {
                    analyzer = null; analyzerSeries = null
                }
            }
        } catch (e: Exception) {
            Diag.report("engine:seriesdict", e, itemId)
        }
    }

    /** Number of entries in the series dictionary (0 when absent or
     *  unparseable). */
    fun seriesDictTerms(itemId: String): Int = seriesDict(itemId)?.size ?: 0

    private fun seriesDict(itemId: String): SeriesDict? = synchronized(seriesDicts) {
        // A cached null counts as a miss here, so a series with no pack checks DictPacks.file
        // again on every call.
        seriesDicts[itemId] ?: (DictPacks.file("dict-$itemId")?.let {
            try { Packs.seriesDict(it.readText()) }
            catch (e: Exception) { Diag.report("engine:seriesdict", e, itemId); null }
        }).also { seriesDicts[itemId] = it }
    }

    /** Analyzer cached for the series whose user dictionary it was built
     *  with; reused while the same series is requested. */
    @Volatile
    private var analyzer: KuromojiAnalyzer? = null
    @Volatile
    private var analyzerSeries: String? = null

    @Synchronized private fun analyzerFor(itemId: String): KuromojiAnalyzer? {
        // Single-slot cache: a request for another itemId builds a fresh analyzer and replaces
        // this one.
        if (analyzerSeries == itemId) analyzer?.let { return it }
        return try { KuromojiAnalyzer(userDictionaryCsv(itemId)).also { analyzer = it; analyzerSeries = itemId } }
        catch (e: Exception) { Diag.report("engine:analyzer", e, itemId); null }
    }

    private fun jitendex(): Dict? {
        // As with kanjidic, a failure is not cached and the next call retries.
        jitendex?.let { return it }
        val f = DictPacks.file("dict") ?: return null
        return try {
            DictFile.open(f).also {
                it.warmIndex()  // load the index now rather than on the first lookup
                // The memo wraps this dictionary, so it is replaced whenever the dictionary is
                // reopened.
                memo = MemoDict(it)
                val kr = DictPacks.file("kanji-readings")
                // Without a kanji-readings pack the previous map is kept, which is empty after
                // release or dictionariesChanged.
                if (kr != null) kanjiReadings = Packs.kanjiReadings(kr.readText())
            }.also { jitendex = it }
        } catch (e: Exception) { Diag.report("engine:jitendex", e); null }
    }

    /** The builder's table entries as OrosApi dictionary entries, read under
     *  the builder's lock; list position is the word's dictionary index. */
    private class DictView(private val builder: XrtBuilder)
        : AbstractList<OrosApi.DictEntry>() {
        /**
         * Uses the same monitor as LazyWords.materialise, so reading the table never overlaps
         * buildText on this builder.
         */
        override val size get() = synchronized(builder) { builder.tableEntries().size }
        override fun get(index: Int): OrosApi.DictEntry = synchronized(builder) {
            val te = builder.tableEntries()[index]
            val e = te.entry
            OrosApi.DictEntry(
                e.headword.ifEmpty { te.term },
                e.reading, e.meanings, e.jlpt, e.freq, e.common, e.override,
                freqJpdb = e.freqJpdb, freqAnime = e.freqAnime,
                freqNovel = e.freqNovel, freqCorpus = e.freqCorpus,
                pitch = e.pitch,
                senses = e.senses.map { s ->
                    OrosApi.Sense(pos = s.pos, marks = s.marks, info = s.info, glosses = s.glosses) },
                leadSense = e.leadSense,
                examples = e.examples.map { ex ->
                    OrosApi.Example(sense = ex.sense, ja = ex.ja, en = ex.en) },
                term = te.term,
            )
        }
    }

    /** Kuromoji user dictionary CSV for itemId: the registered JSON first,
     *  else the installed pack file. Null when neither exists or the
     *  conversion fails. */
    private fun userDictionaryCsv(itemId: String): String? {
        // Registered JSON takes precedence over the installed dict-<itemId> pack.
        val json = userDictJson[itemId]
            ?: DictPacks.file("dict-$itemId")?.readText()
            ?: return null
        return try { Packs.kuromojiUserDict(json) }
        catch (e: Exception) { Diag.report("engine:userdict", e, itemId); null }
    }

    /** Words of one cue, built on first access and then cached. */
    private class LazyWords(
        private val builder: XrtBuilder,
        private val text: String,
    ) : AbstractList<OrosApi.XRTWord>() {
        @Volatile
        private var words: List<OrosApi.XRTWord>? = null
        private fun materialise(): List<OrosApi.XRTWord> {
            // Fast path without the lock; the re-check inside the lock stops two threads from
            // building the same cue.
            words?.let { return it }
            return synchronized(builder) {
                words ?: builder.buildText(text).map { w ->
                    OrosApi.XRTWord(surface = w.surface, dictIdx = w.dictIndex,
                        inflection = w.inflection, reading = w.reading,
                        subReadings = w.subReadings,
                        furigana = w.furigana.map { f ->
                            OrosApi.FuriganaSpan(f.index, f.count, f.reading)
                        })
                }.also { words = it }
            }
        }
        /**
         * Asking for the size triggers the analysis of this cue.
         */
        override val size get() = materialise().size
        override fun get(index: Int) = materialise()[index]
    }
}
