package com.jalnonia.v2

import com.jalnonia.OrosApi

/** Just the term of a dictionary entry. */
internal object DictTerm : (OrosApi.DictEntry) -> String {
    /**
     * Drops the reading and meanings of the entry.
     */
    override fun invoke(entry: OrosApi.DictEntry): String = entry.term
}
