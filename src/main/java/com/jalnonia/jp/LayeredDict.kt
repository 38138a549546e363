/*
 * Combines two dictionaries, listing a top dictionary's candidates ahead of the base's.
 */
package com.jalnonia.jp

/** "series ▸ base": the candidates of [top] come before those of [base], so lookup prefers [top]. */
class LayeredDict(private val top: Dict?, private val base: Dict) : Dict {
    override fun candidates(term: String): List<DictEntry> {
        val t = top?.candidates(term).orEmpty()
        val b = base.candidates(term)
        // Returns one side's list directly when the other is empty, and concatenates only when
        // both have results. A null top always yields base.
        return if (t.isEmpty()) b else if (b.isEmpty()) t else t + b
    }
}
