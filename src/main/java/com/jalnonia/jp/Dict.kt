package com.jalnonia.jp

// Dictionary abstraction.
interface Dict {
    // All entries for the term (homographs); lookup returns the first.
    fun candidates(term: String): List<DictEntry>
    /**
     * Returns null when there are no candidates; the order of `candidates` decides which homograph
     * is returned.
     */
    fun lookup(term: String): DictEntry? = candidates(term).firstOrNull()
}
