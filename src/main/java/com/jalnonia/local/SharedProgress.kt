package com.jalnonia.local

import com.jalnonia.jp.Json

/**
 * Cross-device progress sync through the shared library folder — pure logic,
 * independent of any SAF/file access.
 *
 * Each device writes its own file (<.oros>/progress-<deviceId>.json) and reads
 * the others'. Entries carry `positionMs, durationMs, updatedAt(epoch ms)`; on
 * merge the largest updatedAt wins.
 */
object SharedProgress {

    const val DIR = ".oros"
    fun fileName(deviceId: String) = "progress-$deviceId.json"

    data class Entry(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    /** Merge of progress files on the updatedAt rule (largest wins per key). */
    fun merge(files: Collection<String>): Map<String, Entry> {
        val out = HashMap<String, Entry>()
        for (text in files) {
            for ((key, e) in parse(text)) {
                val cur = out[key]
                // Strictly greater, so on equal updatedAt the entry from the earlier file in
                // iteration order is kept.
                if (cur == null || e.updatedAt > cur.updatedAt) out[key] = e
            }
        }
        return out
    }

    /** Tolerant parse — unparseable JSON or malformed entries are skipped. */
    fun parse(text: String): Map<String, Entry> {
        // Parse failures and top-level values that are not objects both give an empty map.
        val root = try { @Suppress("UNCHECKED_CAST") (Json.parse(text) as? Map<String, Any?>) } catch (e: Exception) { null }
            ?: return emptyMap()
        val out = HashMap<String, Entry>()
        for ((key, v) in root) {
            val m = v as? Map<*, *> ?: continue
            val pos = m["pos"] as? Number ?: continue
            // An entry needs pos and at. A missing at drops the entry, a missing dur becomes 0,
            // and fractional numbers are truncated.
            out[key] = Entry(pos.toLong(), (m["dur"] as? Number)?.toLong() ?: 0L, (m["at"] as? Number)?.toLong() ?: continue)
        }
        return out
    }

    /** Serialize for writing, with sorted keys. */
    fun render(entries: Map<String, Entry>): String {
        val sb = StringBuilder("{\n")
        // Sorting keys makes the output identical for equal content.
        entries.entries.sortedBy { it.key }.forEachIndexed { i, (key, e) ->
            if (i > 0) sb.append(",\n")
            sb.append("  \"").append(escape(key)).append("\": " +
                "{\"pos\": ").append(e.positionMs)
                .append(", \"dur\": ").append(e.durationMs)
                .append(", \"at\": ").append(e.updatedAt).append('}')
        }
        sb.append("\n}\n")
        return sb.toString()
    }

    private fun escape(s: String): String = buildString {
        for (c in s) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
    }
}
