/*
 * Resolves a word's dictIdx against the list; an index out of range or an entry not flagged series
 * both yield null.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

internal class DictSeriesLookup(
    private val d: List<OrosApi.DictEntry>,
) : (OrosApi.XRTWord) -> OrosApi.DictEntry? {
    override fun invoke(w: OrosApi.XRTWord): OrosApi.DictEntry? {
        val e = d.getOrNull(w.dictIdx) ?: return null
        return if (e.series) e else null
    }
}
