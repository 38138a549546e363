/*
 * Reads the kanjidic2 JSON from a zip in the sources directory and walks its "characters" array
 * one entry at a time. For each entry it writes one tab-separated line holding the literal, ON
 * readings, KUN readings, up to five English meanings, stroke count, grade, JLPT level and
 * frequency. Entries with no readingMeaning groups, or with no readings and no English meanings,
 * are skipped. Rows go to a ".part" file that is renamed onto the target only after writing ends,
 * and the function returns the number of rows written.
 */
package com.jalnonia.jp.builder

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Collections
import java.util.zip.ZipFile

/**
 * KANJIDIC (kanjidic2-en) — grade / jlpt / freq / strokes / ON·KUN / meanings
 */
object KanjidicBuilder {
    // TSV 열: (kanji, on, kun, meaning, strokes, grade, jlpt, freq)
    fun build(sources: File, out: File): Int {
        val zip = File(sources, "kanjidic2-en.json.zip")
        var n = 0
        // Writing to a sibling .part file means an interrupted run never leaves a half-written
        // file under the final name.
        val tmp = File(out.path + ".part")
        tmp.bufferedWriter().use { w ->
            ZipFile(zip).use { z ->
                val ze = Collections.list(z.entries()).first { it.name.endsWith(".json") }
                val js = JsonStream(BufferedReader(InputStreamReader(z.getInputStream(ze), Charsets.UTF_8), 65536))
                js.beginObject()
                while (js.hasNext()) {
                    // Other top-level keys are skipped with skipValue so the stream stays
                    // positioned for the next name.
                    if (js.nextName() == "characters") {
                        js.beginArray(); while (js.hasNext()) {
                            @Suppress("UNCHECKED_CAST")
                            val c = js.readValue() as Map<String, Any?>
                            val rm = c["readingMeaning"] as? Map<String, Any?> ?: continue
                            val groups = rm["groups"] as? List<Map<String, Any?>> ?: continue
                            if (groups.isEmpty()) continue
                            // 다중 rmgroup 전부 합산 (획수는 첫 값)
                            val on = ArrayList<String>(); val kun = ArrayList<String>(); val mean = ArrayList<String>()
                            for (g in groups) {
                                for (r in g["readings"] as? List<Map<String, Any?>> ?: emptyList()) {
                                    // Reading types other than ja_on and ja_kun are ignored, and
                                    // readings from all groups are kept in their order.
                                    when (r["type"]) { "ja_on" -> on += r["value"] as String; "ja_kun" -> kun += r["value"] as String }
                                }
                                for (m in g["meanings"] as? List<Map<String, Any?>> ?: emptyList()) {
                                    if (m["lang"] == "en") mean += m["value"] as String
                                }
                            }
                            // A character is kept if it has at least one reading or one English
                            // meaning.
                            if (mean.isEmpty() && on.isEmpty() && kun.isEmpty()) continue
                            val misc = c["misc"] as? Map<String, Any?> ?: emptyMap()
                            // Only the first stroke count is used, and a missing list gives 0.
                            val strokes = (misc["strokeCounts"] as? List<Any?>)?.firstOrNull() ?: 0
                            // Meanings are capped at five, and any semicolon inside a meaning
                            // becomes a comma so that ";" only ever separates meanings.
                            w.write(
                                listOf(
                                    c["literal"] as String,
                                    on.joinToString(","), kun.joinToString(","),
                                    mean.take(5).joinToString(";") { it.replace(";", ",") },
                                    py(strokes), py(misc["grade"]), py(misc["jlptLevel"]), py(misc["frequency"])
                                ).joinToString("\t") + "\n"
                            ); n++
                        }
                    } else js.skipValue()
                }
            }
        }
        // If the first rename fails, the existing target is deleted and the rename is tried again;
        // check throws IllegalStateException if that also fails.
        if (!tmp.renameTo(out)) { out.delete(); check(tmp.renameTo(out)) { "cannot place $out" } }
        return n
    }

    // json.loads 값(Any?) → py_tsv 값 렌더 (None/false/0 → "0", Double → 정수면 소수부 제거)
    private fun py(v: Any?): String = when (v) {
        // Renders as Python would: for example 8.0 becomes "8", 2.5 stays "2.5", and null or false
        // becomes "0".
        null, false, 0L, 0.0 -> "0"
        is Long -> v.toString()
        is Double -> if (v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
}
