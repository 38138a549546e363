package com.jalnonia.jp

/** One reading: its kana plus its frequency, rank and pitch data. */
data class Reading(
    val kana: String,
    /** Whether this is marked a common word. */
    val common: Boolean,
    /** Corpus frequency rank, 0 = unknown. */
    val freqCorpus: Int = 0,
    /** JPDB frequency rank, 0 = unknown. */
    val freqJpdb: Int = 0,
    val freqNovel: Int = 0,
    val freqAnime: Int = 0,
    /** Rank of this kana among the alternatives, 0 = no signal. */
    val kanaRank: Int = 0,
    /** Pitch-accent positions of this kana form. */
    val pitch: List<Int> = emptyList(),
)
