package com.jalnonia.v2

import com.jalnonia.OrosApi

/** Term, reading and first meaning of a dictionary entry. */
internal object DictLabel : (OrosApi.DictEntry) -> String {
    /**
     * With no meanings the label ends in ": ", e.g. "A (b): ".
     */
    override fun invoke(e: OrosApi.DictEntry): String =
        e.term + " (" + e.reading + "): " + (e.meanings.firstOrNull() ?: "")
}
