package com.jalnonia.jp

/** The series/proper-noun dictionary: a flat map term → entry. */
class SeriesDict(private val terms: Map<String, DictEntry>) : Dict {
    /**
     * Keys are unique, so there is never more than one candidate.
     */
    override fun candidates(term: String) = terms[term]?.let { listOf(it) } ?: emptyList()
    override fun lookup(term: String) = terms[term]
    val size get() = terms.size

    companion object {
        /** Builds one entry per (term, reading, meaning) triple; a later duplicate term wins. */
        fun fromEntries(entries: List<Triple<String, String, String>>): SeriesDict {
            // Every entry is marked override and carries exactly one gloss, which may be empty.
            // The reading may also be empty.
            val terms = entries.associate { (term, reading, meaning) ->
                term to DictEntry(
                    reading = reading,
                    listOf(meaning),
                    override = true,
                    headword = term,
                )
            }
            return SeriesDict(terms)
        }
    }
}
