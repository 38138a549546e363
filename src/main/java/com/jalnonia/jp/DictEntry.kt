/*
 * Holds one dictionary record: its reading, meanings, frequency scores, part-of-speech flags and
 * per-reading data. withReading makes a copy built around one reading, and sortFreq gives
 * overridden entries a fixed large rank in place of freq.
 */
package com.jalnonia.jp

data class DictEntry(
    val reading: String,
    val meanings: List<String>,
    val jlpt: String = "",
    val freq: Int = 0,
    val nameType: String = "",
    val common: Boolean = false,
    val override: Boolean = false,
    val conjugates: Boolean = false,
    val vs: Boolean = false,
    val noun: Boolean = false,
    val adjNa: Boolean = false,
    val adverb: Boolean = false,
    val freqJpdb: Int = 0,
    val freqAnime: Int = 0,
    val freqNovel: Int = 0,
    val freqCorpus: Int = 0,
    val pitch: List<Int> = emptyList(),
    val seq: Int = 0,
    val headword: String = "",
    val forms: List<Form> = emptyList(),
    val readings: List<Reading> = emptyList(),
    val senses: List<Sense> = emptyList(),
    val pos: Set<String> = emptySet(),
    val usuallyKana: Boolean = false,
    val formKana: Boolean = false,
    val searchOnly: Boolean = false,
    val rareForm: Boolean = false,
    val examples: List<Example> = emptyList(),
    val name: Boolean = false,
    val order: Int = 0,
    val leadSense: Int = 0,
) {
    /** Sort frequency; overridden entries use OVERRIDE_FREQ. */
    val sortFreq get() = if (override) OVERRIDE_FREQ else freq
    /** Copy with the kana, pitch and frequencies of readings[idx]; unchanged if idx is out of range. */
    fun withReading(idx: Int): DictEntry {
        // getOrNull gives null for a negative or too-large idx, so idx 3 on two readings returns
        // this unchanged.
        val r = readings.getOrNull(idx) ?: return this
        // freq becomes the largest of the four counts: corpus 120, jpdb 900, novel 0 and anime 40
        // give 900. Meanings and other fields stay as they were.
        return copy(
            reading = r.kana, pitch = r.pitch,
            freq = maxOf(r.freqCorpus, r.freqJpdb, r.freqNovel, r.freqAnime),
            freqJpdb = r.freqJpdb, freqAnime = r.freqAnime, freqNovel = r.freqNovel, freqCorpus = r.freqCorpus)
    }
    /**
     * An empty pos or classes set gives false.
     */
    fun hasClass(classes: Set<String>) = pos.any { it in classes }
    companion object { const val OVERRIDE_FREQ = 10_000_000 }
}
