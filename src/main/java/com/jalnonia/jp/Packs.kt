package com.jalnonia.jp

/** Parsers for the external dictionary packs the app can load at runtime. */
object Packs {
    /** Object of char → list of readings; non-list values and non-string readings are skipped. */
    fun kanjiReadings(json: String): Map<String, List<String>> {
        val root = Json.parse(json) as? Map<String, Any> ?: return emptyMap()
        // Doubling the size avoids rehashing at the default 0.75 load factor, e.g. 10 entries get
        // capacity 20.
        val out = HashMap<String, List<String>>(root.size * 2)
        for ((k, v) in root) {
            val list = v as? List<Any> ?: continue
            // A list with no strings still maps the char to an empty list.
            out[k] = list.filterIsInstance<String>()
        }
        return out
    }

    /** List of {term, reading, pos} objects → Kuromoji user-dictionary CSV
     *  (`surface,segmentation,reading,pos`). Terms containing ',' or '"' and duplicates are
     *  skipped; reading falls back to the term and pos to 名詞. Null when nothing was written. */
    fun kuromojiUserDict(json: String): String? {
        val root = Json.parse(json) as? List<Any> ?: return null
        val sb = StringBuilder()
        val seen = HashSet<String>()
        for (item in root) {
            val m = item as? Map<String, Any?> ?: continue
            val term = (m["term"] as? String)?.trim() ?: continue
            // Without quoting, a ',' or '"' in the term would split or corrupt the CSV fields. The
            // duplicate check sees the trimmed term, so " 猫" and "猫" count as one.
            if (term.isEmpty() || !seen.add(term) || ',' in term || '"' in term) continue
            // Both a missing and an empty reading fall back to the term.
            val reading = (m["reading"] as? String).orEmpty().ifEmpty { term }
            val pos = (m["pos"] as? String).orEmpty().ifEmpty { "名詞" }
            // Surface and segmentation are the same term, so Kuromoji keeps the whole term as one
            // token.
            sb.append(term).append(',').append(term).append(',').append(reading)
                .append(',').append(pos).append('\n')
        }
        return sb.ifEmpty { null }?.toString()
    }

    /** List of {term, reading, meaning} objects → the in-memory series dictionary. */
    fun seriesDict(json: String): SeriesDict {
        val root = Json.parse(json) as? List<Any> ?: return SeriesDict(emptyMap())
        val entries = ArrayList<Triple<String, String, String>>(root.size)
        for (item in root) {
            val m = item as? Map<String, Any?> ?: continue
            // Terms are kept untrimmed, unlike in kuromojiUserDict.
            val term = m["term"] as? String ?: continue
            val reading = m["reading"] as? String ?: ""
            val meaning = m["meaning"] as? String ?: ""
            entries.add(Triple(term, reading, meaning))
        }
        return SeriesDict.fromEntries(entries)
    }
}
