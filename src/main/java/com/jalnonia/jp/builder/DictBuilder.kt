/*
 * Builds one binary dictionary file from Jitendex examples, jpdb, jiten and consolidated frequency
 * lists, kanjium accents, a JLPT word list and JMdict. build runs in a fixed order: the four load
 * steps fill in-memory tables, and buildEntries reads all of them while it streams one record per
 * JMdict word into entries.tmp and collects postings under interned group keys. write then reads
 * every field: it buckets and orders the postings, resolves JLPT levels, builds an open-addressed
 * hash table, and joins the header, code lists, table, postings blob and patched records into the
 * output. The instance holds this state across phases, so build is meant to run only once per
 * instance.
 */
package com.jalnonia.jp.builder

import com.jalnonia.jp.DictFile
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.zip.ZipFile

/** Builds the ODC2 dictionary file from the source files in [sources]. */
class DictBuilder(
    private val sources: File,
    private val progress: (String, Float) -> Unit = { _, _ -> },
) {
    private fun src(name: String) = File(sources, name)

    fun build(out: File) {
        // The loaders must run before buildEntries, because addWord reads exSlot, the rank tables,
        // accents and waller; exPool is released only after that last reader is done.
        loadExamples()
        loadRanks()
        loadAccents()
        loadWaller()
        // entries.tmp goes next to the output file, or into the current directory when the
        // absolute path has no parent.
        buildEntries(out.absoluteFile.parentFile ?: File("."))
        exPool.release()
        write(out)
    }

    // -- Jitendex yomitan examples: first example of each sense, up to 4, per seq -----

    private class Example(val sense: Int, val ja: String, val en: String)
    // Example bytes for all sequences are joined here, and each slot in the parallel lists below
    // gives one sequence's offset, byte length, example count and Jitendex sense count.
    private val exPool = ByteBuf(8 shl 20)
    // Slot numbers are dense indices into exOff, exLen, exCount and exSenses, assigned in the
    // order sequences are first met.
    private val exSlot = IntIntMap(1 shl 17)   // seq -> examples slot
    private val exOff = IntList(1 shl 16); private val exLen = IntList(1 shl 16)
    private val exCount = IntList(1 shl 16); private val exSenses = IntList(1 shl 16)

    // Reads every term_bank file; each row gives a sequence number at index 6 and structured
    // content at index 5, and yields at most MAX_EXAMPLES examples, each taken as the first
    // example of one sense.
    private fun loadExamples() {
        progress("examples", 0f)
        ZipFile(src("jitendex-yomitan.zip")).use { z ->
            val banks = Collections.list(z.entries())
                .filter { it.name.startsWith("term_bank_") }
            val done = HashSet<Int>()
            for ((bi, ze) in banks.withIndex()) {
                val js = JsonStream(z.getInputStream(ze).reader(Charsets.UTF_8).buffered(1 shl 16))
                js.beginArray()
                while (js.hasNext()) {
                    val row = js.readValue() as List<*>
                    val seq = (row[6] as Number).toLong().toInt()
                    // Rows with a negative sequence are skipped, and so is any later row for a
                    // sequence already seen, even if that row has examples.
                    if (seq < 0 || !done.add(seq)) continue
                    val senses = ArrayList<Map<*, *>>(); sensesIn(row[5], senses)
                    val picks = ArrayList<Example>()
                    senses.forEachIndexed { si, sn ->
                        val found = ArrayList<Example>(); examplesIn(sn, found, si)
                        // One example per sense, taken in sense order, until four are picked; with
                        // six senses where sense 1 has none, the picks come from senses 0, 2, 3
                        // and 4.
                        if (found.isNotEmpty() && picks.size < MAX_EXAMPLES) picks.add(found[0])
                    }
                    // A sequence with no usable example gets no slot, so addWord writes an example
                    // count of 0 for it.
                    if (picks.isEmpty()) continue
                    val at = exPool.size
                    // Each example is stored as its sense index followed by the marked Japanese
                    // text and the English text; addWord copies these bytes unchanged into the
                    // entry record.
                    for (p in picks) { exPool.u8(p.sense); exPool.z(p.ja); exPool.z(p.en) }
                    // The slot number is exOff.size before the add, which keeps all four parallel
                    // lists the same length.
                    exSlot.put(seq, exOff.size); exOff.add(at); exLen.add(exPool.size - at)
                    // The Jitendex sense count is kept so that addWord can reject examples whose
                    // sense indices might not line up with JMdict's senses.
                    exCount.add(picks.size); exSenses.add(senses.size)
                }
                progress("examples", (bi + 1f) / banks.size)
            }
        }
    }

    // walking of the Jitendex structured content: senses, ruby text, example sentences
    private fun sensesIn(node: Any?, out: MutableList<Map<*, *>>) {
        // Depth-first walk in document order; a map whose data.content is "sense" is collected and
        // not walked further, so the list position becomes the sense index.
        when (node) {
            is Map<*, *> -> if (dataOf(node)?.get("content") == "sense") out.add(node)
                            else node.values.forEach { sensesIn(it, out) }
            is List<*> -> node.forEach { sensesIn(it, out) }
        }
    }
    private fun dataOf(node: Map<*, *>): Map<*, *>? = node["data"] as? Map<*, *>

    // Joins all string leaves; with stripRt, rt children are dropped, and a map without content
    // adds nothing.
    private fun textOf(node: Any?, stripRt: Boolean = true): String = when (node) {
        is String -> node
        is Map<*, *> -> if (stripRt && node["tag"] == "rt") "" else textOf(node["content"] ?: "", stripRt)
        is List<*> -> node.joinToString("") { textOf(it, stripRt) }
        else -> ""
    }
    // Builds Japanese text that keeps furigana: a ruby node with base 漢 and rt かん becomes RB_START
    // 漢 RB_MID かん RB_END, and example-keyword spans are wrapped in KW_START and KW_END.
    private fun markedJa(node: Any?): String = when (node) {
        is String -> node
        is List<*> -> node.joinToString("") { markedJa(it) }
        is Map<*, *> -> {
            val tag = node["tag"]; val d = node["data"]; val c = node["content"] ?: ""
            when {
                tag == "ruby" -> {
                    // A ruby's content may be a single node rather than a list, so it is wrapped
                    // into one.
                    val parts = c as? List<*> ?: listOf(c)
                    val base = parts.filterNot { it is Map<*, *> && it["tag"] == "rt" }
                        .joinToString("") { markedJa(it) }
                    val rt = parts.filter { it is Map<*, *> && it["tag"] == "rt" }
                        .joinToString("") { textOf(it, stripRt = false) }
                    // A ruby whose rt text is empty gives its base text without markers.
                    if (rt.isNotEmpty()) "${RB_START}$base$RB_MID$rt$RB_END" else base
                }
                // An rt outside a ruby node is dropped here rather than shown as plain text.
                tag == "rt" -> ""
                d is Map<*, *> && d["content"] == "example-keyword" -> "$KW_START${markedJa(c)}$KW_END"
                else -> markedJa(c)
            }
        }
        else -> ""
    }
    // Collects example-sentence nodes under one sense without descending into them; the Japanese
    // comes from the "a" part, and the English from only those children of the "b" part whose lang
    // is en.
    private fun examplesIn(node: Any?, out: MutableList<Example>, sense: Int) {
        when (node) {
            is Map<*, *> -> {
                val d = node["data"]
                if (d is Map<*, *> && d["content"] == "example-sentence") {
                    var ja = ""; var en = ""
                    val parts = node["content"] as? List<*> ?: listOf(node["content"])
                    for (p in parts) {
                        // A part without a data map is treated as an empty map, so it matches
                        // neither case and is ignored.
                        val pd = (p as? Map<*, *>)?.get("data") as? Map<*, *> ?: emptyMap<Any?, Any?>()
                        when (pd["content"]) {
                            "example-sentence-a" -> ja = Py.strip(markedJa((p as? Map<*, *>)?.get("content") ?: ""))
                            "example-sentence-b" -> en = Py.strip((p as? Map<*, *>)?.get("content").let {
                                (it as? List<*> ?: listOf(it))
                                    .filter { s -> s is Map<*, *> && s["lang"] == "en" }
                                    .joinToString("") { s -> textOf(s) }
                            })
                        }
                    }
                    // An example is recorded only when both sides are non-empty after Py.strip.
                    if (ja.isNotEmpty() && en.isNotEmpty()) out.add(Example(sense, ja, en))
                } else node.values.forEach { examplesIn(it, out, sense) }
            }
            is List<*> -> node.forEach { examplesIn(it, out, sense) }
        }
    }

    // -- ranks: keyed by (term, kana) RankTables --------------------------------------

    private val jpdbTr = RankTable(1 shl 18)
    private val jpdbKana = RankTable(1 shl 17)
    // Keyed by the term alone, for rows without a reading.
    private val jpdbPlain = RankTable(1 shl 18)
    private val jitenAnime = RankTable(1 shl 18)
    private val jitenNovel = RankTable(1 shl 19)
    private val jitenGlobal = RankTable(1 shl 19)
    // Stores the consCols row index plus one, so a get result of 0 means the pair has no
    // consolidated row.
    private val consRow = RankTable(1 shl 15)   // (term,kana) -> consCols row+1
    // Each row has four cells in CONS_COLS order, and a cell of 0 means no rank.
    private val consCols = ArrayList<IntArray>()   // BCCWJ_LUW, BCCWJ_SUW, ANIME_JDRAMA, INNOCENT_RANKED

    // Loads the three groups of frequency data in turn: jpdb banks, then the three jiten CSVs,
    // then consolidated.csv, reporting progress at 0, 0.4, 0.8 and 1.
    private fun loadRanks() {
        progress("frequency", 0f)
        ZipFile(src("jpdb-freq.zip")).use { z ->
            for (ze in Collections.list(z.entries())
                .filter { it.name.startsWith("term_meta_bank_") }.sortedBy { it.name }) {
                val js = JsonStream(z.getInputStream(ze).reader(Charsets.UTF_8).buffered(1 shl 16))
                js.beginArray()
                while (js.hasNext()) {
                    val row = js.readValue() as List<*>
                    val term = row[0] as String
                    if (row[1] != "freq") continue
                    var v = row[2]
                    // Rows with a reading are keyed by term plus the Py.hira form of the reading;
                    // the frequency is either a number or a map whose value field holds it.
                    if (v is Map<*, *> && v.containsKey("reading")) {
                        val fr = v["frequency"]
                        val value = ((if (fr is Map<*, *>) fr["value"] else fr) as Number).toInt()
                        val k = RankTable.key(term, Py.hira(v["reading"] as String))
                        jpdbTr.keep(k, value)
                        if (fr is Map<*, *> && (fr["displayValue"]?.toString() ?: "").contains('\u32D5')) jpdbKana.keep(k, value)
                    } else {
                        // Rows without a reading may still wrap their value in a map.
                        if (v is Map<*, *>) v = v["value"]
                        jpdbPlain.keep(RankTable.key(term), (v as Number).toInt())
                    }
                }
            }
        }
        progress("frequency", 0.4f)
        for ((name, table) in listOf("anime" to jitenAnime, "novel" to jitenNovel, "global" to jitenGlobal)) {
            src(DictSources.jiten(name)).useLines { lines ->
                lines.drop(1).forEach { line ->
                    val parts = line.split(',')
                    // The first line is dropped as a header, and rows with fewer than three fields
                    // or whose last field fails Py.isDigit are skipped.
                    if (parts.size < 3 || !Py.isDigit(parts.last())) return@forEach
                    // An empty reading column falls back to the term itself.
                    val k = RankTable.key(parts[0], Py.hira(parts[1].ifEmpty { parts[0] }))
                    // Oversized values are clamped, so "3000000000" is stored as 2147483647.
                    table.keep(k, parts.last().toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                }
            }
        }
        progress("frequency", 0.8f)
        src("consolidated.csv").useLines { lines ->
            val it = lines.iterator()
            // The header row maps each name in CONS_COLS to its column index.
            val cols = it.next().split(',')
            val want = CONS_COLS.map { cols.indexOf(it) }
            while (it.hasNext()) {
                val parts = it.next().split(',')
                // Rows shorter than the header are skipped, which keeps parts[idx] in range for
                // columns the header names.
                if (parts.size < cols.size) continue
                var any = false
                val row = IntArray(4)
                for ((ci, idx) in want.withIndex()) {
                    val p = parts[idx]
                    // A leading minus is allowed past the Py.isDigit check, but only values above
                    // zero are stored; zero or negative values leave the cell at 0.
                    if (Py.isDigit(p.trimStart('-'))) {
                        val n = p.toLong()
                        if (n > 0) { row[ci] = n.toInt(); any = true }
                    }
                }
                // Rows with no positive cell add nothing.
                if (!any) continue
                val k = RankTable.key(parts[0], Py.hira(parts[1].ifEmpty { parts[0] }))
                val at = consRow.get(k)
                // A repeated (term, reading) key replaces the earlier row in place.
                if (at > 0) consCols[at - 1] = row
                else { consCols.add(row); consRow.set(k, consCols.size) }
            }
        }
        progress("frequency", 1f)
    }

    /** out[0] = BCCWJ LUW (else SUW), [1] jpdb, [2] jiten novel, [3] jiten anime, [4] jiten global. */
    private fun ranksFor(term: String, reading: String, out: IntArray) {
        // The reading goes through Py.hira so that keys match the ones built in loadRanks.
        val r = Py.hira(reading) ; val k = RankTable.key(term, r)
        val it = consRow.get(k); val c = if (it > 0) consCols[it - 1] else null
        out[1] = jpdbTr.get(k).ifZero { if (term == reading) jpdbPlain.get(RankTable.key(term)) else 0 }
        out[3] = jitenAnime.get(k).ifZero { c?.get(2) ?: 0 }
        out[2] = jitenNovel.get(k).ifZero { c?.get(3) ?: 0 }
        out[0] = if (c != null) { if (c[0] != 0) c[0] else c[1] } else 0
        out[4] = jitenGlobal.get(k)
    }
    // The fallback runs only when the receiver is 0; orderOf uses the same helper to fall through
    // to the next sort key on a tie.
    private fun Int.ifZero(f: () -> Int): Int = if (this != 0) this else f()

    private val accents = HashMap<Long, ByteArray>(1 shl 18)  // key(term,kana) -> positions
    // Each line holds term, reading and a comma list of positions; empty readings fall back to the
    // term, and a later line with the same key overwrites an earlier one.
    private fun loadAccents() {
        src("kanjium_accents.txt").useLines { lines ->
            for (line in lines) {
                val parts = line.split('\t')
                if (parts.size < 3) continue
                val term = parts[0]; val reading = parts[1].ifEmpty { parts[0] }
                val nums = parts[2].split(',').mapNotNull {
                    val p = Py.strip(Py.strip(it), "()")
                    // Entries are stripped of whitespace and parentheses; BigInteger avoids
                    // overflow on long digit runs, and values of 256 or more are dropped, so
                    // "0,(2),300" gives [0, 2].
                    if (Py.isDigit(p)) p.toBigInteger().takeIf { n -> n < 256.toBigInteger() }?.toInt() else null
                }.distinct()
                if (nums.isEmpty()) continue
                // A key whose positions were all rejected gets no accent record.
                accents[RankTable.key(term, Py.hira(reading))] = ByteArray(nums.size) { nums[it].toByte() }
            }
        }
    }

    // Levels are looked up by exact form text in addWord, while write finds groups through Py.nfkc
    // of the same text.
    private val waller = LinkedHashMap<String, Int>()   // text -> level 1..5
    private fun loadWaller() {
        // The file must hold a single JSON object that maps text to level.
        val m = src("word_jlpt.json").inputStream().bufferedReader().use { JsonStream(it).readValue() } as Map<*, *>
        for ((k, v) in m) {
            val s = v.toString()
            // Only values whose string form passes Py.isDigit and lies in 1..5 are kept; "6" and
            // "N3" are skipped.
            if (!Py.isDigit(s)) continue
            val n = s.toBigInteger()
            if (n >= BigInteger.ONE && n <= BigInteger.valueOf(5)) waller[k as String] = n.toInt()
        }
    }

    // -- entries ---------------------------------------------------------------------

    /** per-entry tables, indexed by entry ordinal */
    private val eSeq = IntList(1 shl 18)
    // Records are appended in order, so these offsets rise strictly; the patch loop in write
    // depends on that.
    private val eOff = IntList(1 shl 18)      // entry record offset in entries.tmp
    // Holds the total gloss count of each entry; orderOf ranks entries with more glosses first.
    private val eGloss = IntList(1 shl 18)
    private val eBits = IntList(1 shl 18)     // bit0 some sense marked uk, bit1 uk or no usable kanji form
    /** every waller-listed spelling occurrence; firsthit/JLPT resolution settles
     *  after all entries are seen. */
    private class WallerRef(val entry: Int, val text: String, val kanji: Boolean, val level: Int)
    // One reference per form whose text is in waller; a level is given only after write knows
    // which entry ranks first for each text.
    private val wallerRefs = ArrayList<WallerRef>(1 shl 14)

    // postings in flat parallel arrays (key = interned group)
    private val pEntry = IntList(1 shl 19)
    // Interned group id of each posting's key; a posting's index is the same across all four p
    // arrays.
    private val pGroup = IntList(1 shl 19)
    // Exact rank, or NO_RANK when there is none; orderOf compares it only for keys that pass
    // Py.isKana.
    private val pKanaRank = IntList(1 shl 19)
    // fi:8 ri:8 hiragana-companion:1 (bit 16), search-only/old:1 (bit 24), rare/irregular:1 (bit 25),
    // not common:1 (bit 26), bit length of the reading's best rank (bits 27..)
    private val pPacked = IntList(1 shl 19)

    // interned group keys (no per-token strings on the build heap)
    private val keyPool = ByteBuf(8 shl 20)
    // gNext chains groups whose keys share the RankTable.key hash, with -1 ending a chain.
    private val gOff = IntList(1 shl 19); private val gLen = IntList(1 shl 19); private val gNext = IntList(1 shl 19)
    // Maps a hash to the first group in its chain.
    private val gByHash = LongIntMap(1 shl 20)

    // Finds the group for a key by walking its hash chain and comparing UTF-8 bytes; if none
    // matches and create is set, it appends the bytes and links the new id at the chain tail, or
    // as the head of a new chain.
    private fun groupOf(key: String, create: Boolean): Int {
        val bytes = key.toByteArray(Charsets.UTF_8); val h = RankTable.key(key)
        var g = gByHash.get(h); var last = -1
        // A negative head means no group has this hash yet.
        while (g >= 0) {
            if (gLen.get(g) == bytes.size && (0 until bytes.size).all { keyPool.array()[gOff.get(g) + it] == bytes[it] }) return g
            last = g; if (gNext.get(g) < 0) break; g = gNext.get(g)
        }
        // Lookups without create leave every table untouched and return -1.
        if (!create) return -1
        // Ids are dense and given in first-seen order; write's bucket arrays are sized by
        // gOff.size because of this.
        val ng = gOff.size
        gOff.add(keyPool.size); gLen.add(bytes.size); gNext.add(-1)
        keyPool.bytes(bytes, 0, bytes.size)
        if (last >= 0) gNext.set(last, ng) else gByHash.put(h, ng)
        return ng
    }
    private fun groupKey(g: Int): String = String(keyPool.array(), gOff.get(g), gLen.get(g), Charsets.UTF_8)

    // code interning
    private val codeRefs = IntList(1 shl 20)   // (offset of a code byte in entries.tmp shl 1) or 1 for mark codes
    // Provisional ids in first-seen order, replaced in write by indices into the sorted code
    // names.
    private val posIds = LinkedHashMap<String, Int>()
    private val markIds = LinkedHashMap<String, Int>()

    // scratch for ranksFor
    private val tmpRanks = IntArray(5)

    /** a kanji or kana form with its flags and the reading indices it applies to (empty = all) */
    private class Form(val text: String, val flags: Int, val applies: IntArray)
    private class Reading(val kana: String, val flags: Int) {
        // ranks holds the best value for each of the four ranksFor columns; best also counts jiten
        // global and stays NO_RANK when no source has a value.
        val ranks = IntArray(4); var kanaRank = 0; var best = NO_RANK; var pitch: ByteArray? = null
    }

    // Streams the JMdict JSON and reads only the top-level "words" array, skipping every other
    // value; one addWord call is made per word.
    private fun buildEntries(workDir: File) {
        progress("entries", 0f)
        // records stream into a temp file; code ids and JLPT levels are patched in
        // when the final file is written
        entriesFile = File(workDir, "entries.tmp")
        entriesOut = BufferedOutputStream(FileOutputStream(entriesFile), 1 shl 16)
        entriesOut.use {
            ZipFile(src("jmdict-eng.json.zip")).use { z ->
                val ze = Collections.list(z.entries()).first { it.name.endsWith(".json") }
                // Progress is the count of bytes read from the entry stream, divided by the
                // entry's declared size, and is reported every 5000 words.
                val total = ze.size.toFloat()
                val counted = CountingStream(z.getInputStream(ze))
                val js = JsonStream(counted.reader(Charsets.UTF_8).buffered(1 shl 16))
                js.beginObject()
                while (js.hasNext()) {
                    if (js.nextName() != "words") { js.skipValue(); continue }
                    js.beginArray()
                    var n = 0
                    while (js.hasNext()) { addWord(js.readValue() as Map<String, Any?>); n++
                        if (n % 5000 == 0) progress("entries", counted.count / total) }
                }
            }
        }
        progress("entries", 1f)
    }
    private lateinit var entriesOut: BufferedOutputStream
    private lateinit var entriesFile: File
    // Running size of entries.tmp, which is also the offset of the next record.
    private var entriesSize = 0
    // Reused for every word and cleared at the start of each addWord.
    private val rec = ByteBuf(1 shl 16)

    @Suppress("UNCHECKED_CAST")
    private fun addWord(w: Map<String, Any?>) {
        val seq = (w["id"] as String).toInt()
        val kanji = w["kanji"] as List<Map<String, Any?>>
        val kana = w["kana"] as List<Map<String, Any?>>
        val sensesJ = w["sense"] as List<Map<String, Any?>>
        val nKanji = kanji.size

        val readings = kana.map { k ->
            Reading(k["text"] as String, readingFlags((k["tags"] as? List<String>) ?: emptyList()) or
                if (k["common"] == true) R_COMMON else 0)
        }
        val forms = ArrayList<Form>(kanji.size + kana.size)
        for (k in kanji) {
            val t = k["text"] as String
            // Kanji form K is allowed the reading indices whose appliesToKanji is "*" or names K;
            // when every reading applies, an empty array is stored, which means all.
            val applies = kana.indices.filter {
                val a = kana[it]["appliesToKanji"] as? List<String> ?: listOf("*")
                a == listOf("*") || t in a
            }.toIntArray()
            forms.add(Form(t, formFlags((k["tags"] as? List<String>) ?: emptyList(), false) or
                if (k["common"] == true) F_COMMON else 0, if (applies.size == kana.size) IntArray(0) else applies))
        }
        for ((i, k) in kana.withIndex()) {
            val t = k["text"] as String
            // Each kana form applies only to its own reading index.
            forms.add(Form(t, formFlags((k["tags"] as? List<String>) ?: emptyList(), true) or
                if (k["common"] == true) F_COMMON else 0, intArrayOf(i)))
        }

        // per reading: effective spellings, best rank cells and pitch
        for ((ri, r) in readings.withIndex()) {
            // Kanji spellings valid for this reading, leaving out search-only and old forms; ranks
            // are then taken from the non-rare ones, or from the kana itself when none are left.
            val eff = forms.subList(0, nKanji).filter {
                !(it.applies.isNotEmpty() && ri !in it.applies) &&
                    it.flags and (F_SEARCH_ONLY or F_OLD_KANJI) == 0
            }.map { it.text }
            val spellings = (eff.filterNot { t -> forms.subList(0, nKanji).any { it.text == t && it.flags and F_RARE != 0 } })
                .ifEmpty { listOf(r.kana) }
            val best = IntArray(4); var fg = 0; var kr = 0
            for (sp in spellings) {
                ranksFor(sp, r.kana, tmpRanks)
                // Each column keeps its smallest non-zero rank across spellings, and 0 stays 0.
                for (j in 0..3) if (tmpRanks[j] != 0 && (best[j] == 0 || tmpRanks[j] < best[j])) best[j] = tmpRanks[j]
                if (tmpRanks[4] != 0 && (fg == 0 || tmpRanks[4] < fg)) fg = tmpRanks[4]
            }
            // The kana rank searches all effective spellings, rare ones included.
            for (sp in eff) { val v = jpdbKana.get(RankTable.key(sp, Py.hira(r.kana))); if (v != 0 && (kr == 0 || v < kr)) kr = v }
            // Values are capped at 65535 before they are written; r.best below is not capped.
            for (j in 0..3) r.ranks[j] = minOf(best[j], 65535)
            r.kanaRank = minOf(kr, 65535)
            // With best [0, 4000, 0, 12000] and global 3500, r.best is 3500.
            r.best = (best.toList() + fg).filter { it != 0 }.minOrNull() ?: NO_RANK
            // Pitch comes from the first effective spelling that has accent data, with the kana
            // itself tried last.
            for (sp in eff + r.kana) {
                val p = accents[RankTable.key(sp, Py.hira(r.kana))]
                if (p != null) { r.pitch = p; break }
            }
        }

        // write the entry record
        val entry = eSeq.size; val off = entriesSize
        rec.clear()
        // The byte at off + 4 holds the JLPT level; write patches it from the jlpt array.
        rec.u32(seq); rec.u8(0); rec.u8(0)   // jlpt level (patched in write), second byte stays 0
        rec.u8(forms.size)
        for (f in forms) {
            rec.z(f.text); rec.u8(f.flags); rec.u8(f.applies.size)
            // Only restricted forms list reading indices; an applies count of 0 means all
            // readings.
            for (i in f.applies) rec.u8(i)
        }
        rec.u8(readings.size)
        for (r in readings) {
            rec.z(r.kana); rec.u8(r.flags)
            for (v in r.ranks) rec.u16(v); rec.u16(r.kanaRank)
            // A reading without accent data writes a pitch count of 0.
            val p = r.pitch ?: EMPTY; rec.u8(p.size); for (b in p) rec.u8(b.toInt() and 0xff)
        }
        rec.u8(sensesJ.size)
        var glossCount = 0
        for (s in sensesJ) {
            val pos = s["partOfSpeech"] as List<String>
            val marks = (s["misc"] as? List<String> ?: emptyList()) +
                (s["field"] as? List<String> ?: emptyList()) +
                (s["dialect"] as? List<String> ?: emptyList())
            // The absolute position of each code byte is recorded before that byte is written,
            // with a low bit of 0 for part-of-speech codes and 1 for mark codes.
            rec.u8(pos.size); for (c in pos) { codeRefs.add(((rec.size + off) shl 1)); rec.u8(posIds.getOrPut(c) { posIds.size }) }
            rec.u8(marks.size); for (c in marks) { codeRefs.add(((rec.size + off) shl 1) or 1); rec.u8(markIds.getOrPut(c) { markIds.size }) }
            // At most four info strings and 32 glosses per sense are kept.
            val info = (s["info"] as? List<String> ?: emptyList()).take(4)
            rec.u8(info.size); for (t in info) rec.z(t)
            val ak = s["appliesToKanji"] as? List<String> ?: listOf("*")
            // Sense restrictions become indices of kanji forms and readings, and an empty list
            // means no restriction.
            val af = if (ak == listOf("*")) emptyList() else (0 until nKanji).filter { forms[it].text in ak }
            rec.u8(af.size); for (i in af) rec.u8(i)
            val akana = s["appliesToKana"] as? List<String> ?: listOf("*")
            val ar = if (akana == listOf("*")) emptyList() else readings.indices.filter { readings[it].kana in akana }
            rec.u8(ar.size); for (i in ar) rec.u8(i)
            val glosses = (s["gloss"] as List<Map<String, Any?>>).map { it["text"] as String }.take(32)
            rec.u8(glosses.size); for (t in glosses) rec.z(t)
            glossCount += glosses.size
        }
        // examples are only used when the Jitendex entry has the same number of senses
        val ex = exSlot.get(seq)
        // An example slot is used only when the Jitendex sense count equals this entry's sense
        // count.
        if (ex >= 0 && exSenses.get(ex) == sensesJ.size) {
            rec.u8(exCount.get(ex)); rec.bytes(exPool.array(), exOff.get(ex), exLen.get(ex))
        } else rec.u8(0)
        rec.z("")
        entriesOut.write(rec.array(), 0, rec.size); entriesSize += rec.size

        // entry bits
        val anyUk = sensesJ.any { (it["misc"] as? List<*> ?: emptyList<Any>()).contains("uk") }
        // True as well when the word has no kanji forms, because all() on an empty list returns
        // true.
        val kanaWord = forms.subList(0, nKanji).all { it.flags and (F_SEARCH_ONLY or F_RARE or F_OLD_KANJI) != 0 }
        eSeq.add(seq); eOff.add(off); eGloss.add(glossCount)
        // Bit 1 lets write give JLPT levels to kana forms.
        eBits.add((if (anyUk) 1 else 0) or (if (anyUk || kanaWord) 2 else 0))

        // waller references (resolved per text after the index is built)
        for ((fi, f) in forms.withIndex()) {
            val lvl = waller[f.text] ?: continue
            wallerRefs.add(WallerRef(entry, f.text, fi < nKanji, lvl))
        }

        // postings
        val seen = HashSet<String>(4)
        for ((fi, f) in forms.withIndex()) {
            val key = Py.nfkc(f.text)
            // Single-character keys that pass Py.isAscii, and keys that pass Py.isDigit, are not
            // indexed.
            if ((Py.length(key) == 1 && Py.isAscii(key)) || Py.isDigit(key)) continue
            // A kanji form is tied to its first common reading among those it applies to, then to
            // its first applicable reading, then to index 0; a kana form uses its own reading.
            val ri = if (fi < nKanji) {
                val app = if (f.applies.isNotEmpty()) f.applies.toList() else readings.indices.toList()
                app.firstOrNull { readings[it].flags and R_COMMON != 0 } ?: app.firstOrNull() ?: 0
            } else fi - nKanji
            // Kana-only words take the term-only jpdb rank of the form, and other words take the
            // chosen reading's kanaRank; 0 becomes NO_RANK so unranked postings sort last.
            val exactRank = if (kanaWord) jpdbPlain.get(RankTable.key(f.text)).let { if (it != 0) it else NO_RANK }
                else readings.getOrNull(ri)?.kanaRank?.let { if (it != 0) it else NO_RANK } ?: NO_RANK
            // Py.bitLength of the best rank fills the field from bit 27, so ranks are compared
            // only coarsely there.
            val best = if (ri < readings.size) Py.bitLength(readings[ri].best) else Py.bitLength(NO_RANK)
            var packed = ri shl 8 or fi or
                (if (f.flags and (F_SEARCH_ONLY or F_OLD_KANJI) != 0) 0x0100_0000 else 0) or
                (if (f.flags and (F_RARE or F_IRREGULAR) != 0) 0x0200_0000 else 0) or
                (if (f.flags and F_COMMON == 0) 0x0400_0000 else 0) or
                (best shl 27)
            if (seen.add(key)) { addPosting(key, entry, packed, exactRank) }
            // Only kanji-bearing entries get a companion key, made by Py.hira and marked with bit
            // 16 so it sorts after direct matches.
            if (fi >= nKanji && nKanji > 0 && Py.hasKatakana(key)) {
                // hiragana companion key for katakana kana forms
                val hk = Py.hira(key)
                if (seen.add(hk)) addPosting(hk, entry, packed or 0x10000, exactRank)
            }
        }
    }

    private fun addPosting(key: String, entry: Int, packed: Int, kanaRank: Int) {
        pGroup.add(groupOf(key, create = true))
        pEntry.add(entry); pPacked.add(packed); pKanaRank.add(kanaRank)
    }

    // Orders postings for one key, lowest first: direct before companion, then not search-only or
    // old, then not rare or irregular, then exact rank for keys that pass Py.isKana, then the
    // best-rank field, then common, then more glosses, then lower seq.
    private fun orderOf(key: String): Comparator<Int> {
        val kana = Py.isKana(key)
        return Comparator<Int> { x, y ->
            val a = pPacked.get(x); val b = pPacked.get(y)
            (((a shr 16) and 1).compareTo((b shr 16) and 1)).ifZero { (a shr 24 and 1).compareTo(b shr 24 and 1) }
                .ifZero { (a shr 25 and 1).compareTo(b shr 25 and 1) }
                .ifZero { if (kana) pKanaRank.get(x).compareTo(pKanaRank.get(y)) else 0 }
                .ifZero { (a ushr 27).compareTo(b ushr 27) }
                .ifZero { (a shr 26 and 1).compareTo(b shr 26 and 1) }
                .ifZero { eGloss.get(pEntry.get(y)).compareTo(eGloss.get(pEntry.get(x))) }
                .ifZero { eSeq.get(pEntry.get(x)).compareTo(eSeq.get(pEntry.get(y))) }
        }
    }

    // -- output composition ------------------------------------------------------------

    private fun write(out: File) {
        progress("index", 0f)
        // bucket postings by group
        val groups = gOff.size
        // Counting sort: start[g] to start[g + 1] bounds group g's range in members; pGroup [1, 0,
        // 1] gives start [0, 1, 3] and members [1, 0, 2].
        val start = IntArray(groups + 1)
        for (i in 0 until pGroup.size) start[pGroup.get(i) + 1]++
        for (g in 0 until groups) start[g + 1] += start[g]
        val members = IntArray(pGroup.size)
        val fill = start.copyOf(groups)
        // Within a group, postings keep the order in which they were added.
        for (i in 0 until pGroup.size) members[fill[pGroup.get(i)]++] = i

        fun postingsOf(g: Int): List<Int> = (start[g] until start[g + 1]).map { members[it] }

        // waller resolution: first-ranked entry for each listed text
        val firstOf = HashMap<String, Int>()       // text -> firsthit entry ordinal
        for (text in waller) {
            val key = Py.nfkc(text.key); val g = groupOf(key, false)
            if (g < 0) continue
            // A group exists only once addPosting has added a posting to it, so the minimum is
            // never null.
            firstOf[text.key] = postingsOf(g).minWithOrNull(orderOf(key))!!.let { pEntry.get(it) }
        }

        val jlpt = ByteArray(eSeq.size)
        for (w in wallerRefs) {
            val e = w.entry; val bits = eBits.get(e)
            // A kanji form's level counts only if its entry ranks first for that text or has a uk
            // sense; a kana form's level needs bit 1.
            val ok = if (w.kanji) firstOf[w.text] == e || bits and 1 != 0 else bits and 2 != 0
            // The highest qualifying level wins, and 0 means no level.
            if (ok && w.level > jlpt[e]) jlpt[e] = w.level.toByte()
        }

        // remap code ids to their index in the sorted code lists
        val posCodes = posIds.keys.sorted(); val markCodes = markIds.keys.sorted()
        // Maps each provisional id to its index in the sorted name list; the patch loop applies
        // this map.
        val posMap = IntArray(posIds.size).also { m -> for ((c, id) in posIds) m[id] = posCodes.indexOf(c) }
        val markMap = IntArray(markIds.size).also { m -> for ((c, id) in markIds) m[id] = markCodes.indexOf(c) }

        progress("index", 0.2f)
        // Each table slot holds a group's offset in pblob, and 0 marks an empty slot.
        val table = IntArray(TABLE_SIZE)
        val mask = TABLE_SIZE - 1
        val pblob = ByteBuf(14 shl 20)
        // This leading byte means no group starts at offset 0, which would look like an empty
        // slot.
        pblob.u8(0)
        for (g in 0 until groups) {
            val key = groupKey(g)
            // Only the first 255 postings in sorted order are written per key.
            val chosen = postingsOf(g).sortedWith(orderOf(key))
            val at = pblob.size
            pblob.bytes(keyPool.array(), gOff.get(g), gLen.get(g))
            pblob.u8(0); pblob.u8(minOf(chosen.size, 255))
            for (p in chosen.take(255)) {
                val packed = pPacked.get(p); val ri = packed ushr 8 and 0xff
                pblob.u32(eOff.get(pEntry.get(p)))
                // Each posting gives the entry's record offset, ri, fi, and bits 16 to 23 of
                // packed, of which only the companion bit is ever set; the other flag bits are
                // used only for ordering.
                pblob.u8(ri); pblob.u8(packed and 0xff); pblob.u8(packed ushr 16 and 0xff)
            }
            // Linear probing from the DictFile.fnv1a slot; the loop ends only while groups stay
            // below TABLE_SIZE.
            var slot = DictFile.fnv1a(keyPool.array().copyOfRange(gOff.get(g), gOff.get(g) + gLen.get(g))) and mask
            while (table[slot] != 0) slot = (slot + 1) and mask
            table[slot] = at
            if (g % 20000 == 0) progress("index", 0.2f + 0.5f * g / groups)
        }

        // compose file parts
        val codes = ByteBuf(4096)
        codes.u8(posCodes.size); for (t in posCodes) codes.z(t)
        codes.u8(markCodes.size); for (t in markCodes) codes.z(t)
        // The parts follow in order: a 64-byte header, code lists, table, postings, then records.
        val codesOff = 64
        val tableOff = codesOff + codes.size
        val postingsOff = tableOff + TABLE_SIZE * 4
        val entriesOff = postingsOff + pblob.size

        out.parentFile?.mkdirs()
        // Writes to a ".part" file and renames it at the end; if the rename fails, the old output
        // is deleted and the rename is tried once more.
        val tmp = File(out.path + ".part")
        tmp.outputStream().buffered(1 shl 16).use { os ->
            val head = ByteBuf(64)
            head.bytes("ODC2".toByteArray(Charsets.US_ASCII))
            // After the "ODC2" tag come eight header fields, padded with zeros to 64 bytes.
            for (v in intArrayOf(TABLE_SIZE, mask, tableOff, postingsOff, entriesOff, eSeq.size, codesOff, groups)) head.u32(v)
            while (head.size < 64) head.u8(0)
            os.write(head.array(), 0, head.size)
            os.write(codes.array(), 0, codes.size)
            val tb = ByteBuffer.allocate(TABLE_SIZE * 4).order(ByteOrder.LITTLE_ENDIAN)
            tb.asIntBuffer().put(table)
            os.write(tb.array())
            os.write(pblob.array(), 0, pblob.size)
            progress("index", 0.8f)
            // stream the records chunk with code-id & jlpt patches
            val buf = ByteArray(1 shl 16); var ci = 0; var ei = 0; var base = 0
            entriesFile.inputStream().buffered(1 shl 16).use { ins ->
                while (true) {
                    val n = ins.read(buf); if (n <= 0) break
                    val end = base + n
                    // Both reference lists rise, so each one is consumed in a single forward pass.
                    while (ci < codeRefs.size && (codeRefs.get(ci) ushr 1) < end) {
                        val fix = codeRefs.get(ci); val i = (fix ushr 1) - base
                        buf[i] = (if (fix and 1 == 0) posMap[buf[i].toInt() and 0xff] else markMap[buf[i].toInt() and 0xff]).toByte()
                        ci++
                    }
                    // The strict bound keeps the JLPT byte inside the current chunk before it is
                    // patched.
                    while (ei < eOff.size && eOff.get(ei) + 4 < end) {
                        if (jlpt[ei] != 0.toByte()) buf[eOff.get(ei) + 4 - base] = jlpt[ei]; ei++
                    }
                    os.write(buf, 0, n); base = end
                }
            }
        }
        entriesFile.delete()
        if (!tmp.renameTo(out)) { out.delete(); check(tmp.renameTo(out)) { "cannot place $out" } }
        progress("index", 1f)
    }

    // Unknown tags are ignored; kana forms also get F_KANA, and all flags fit in eight bits.
    private fun formFlags(tags: List<String>, kana: Boolean): Int {
        var f = if (kana) F_KANA else 0
        for (t in tags) when (t) {
            "rK", "rk" -> f = f or F_RARE
            "sK", "sk" -> f = f or F_SEARCH_ONLY
            "ok", "oK" -> f = f or F_OLD_KANJI
            "iK", "ik", "io" -> f = f or F_IRREGULAR
            "ateji" -> f = f or F_ATEJI
            "gikun" -> f = f or F_GIKUN
        }
        return f
    }
    private fun readingFlags(tags: List<String>): Int {
        var f = 0
        for (t in tags) when (t) {
            "ik" -> f = f or R_IRREGULAR
            "sk" -> f = f or R_SEARCH_ONLY
            "rk", "ok" -> f = f or R_RARE
            "gikun" -> f = f or R_GIKUN
        }
        return f
    }

    companion object {
        const val F_KANA = 1
        const val F_COMMON = 2
        const val F_RARE = 4
        const val F_SEARCH_ONLY = 8
        const val F_IRREGULAR = 16
        const val F_OLD_KANJI = 32
        const val F_ATEJI = 64
        const val F_GIKUN = 128
        const val R_COMMON = 1
        const val R_RARE = 2
        const val R_SEARCH_ONLY = 4
        const val R_IRREGULAR = 8
        const val R_GIKUN = 16
        const val P_HIRA_VARIANT = 1
        const val MAX_EXAMPLES = 4
        /**
         * Serves as the sentinel for a missing rank in orderOf and Reading.best.
         */
        const val NO_RANK = 1 shl 20
        const val TABLE_SIZE = 1 shl 20
        private val EMPTY = ByteArray(0)
        private val CONS_COLS = listOf("BCCWJ_LUW", "BCCWJ_SUW", "ANIME_JDRAMA", "INNOCENT_RANKED")
        // ruby and keyword markers in example text
        private const val RB_START = '\uFFF9'
        private const val RB_MID = '\uFFFA'
        private const val RB_END = '\uFFFB'
        private const val KW_START = '\u0001'
        private const val KW_END = '\u0002'
    }
}
