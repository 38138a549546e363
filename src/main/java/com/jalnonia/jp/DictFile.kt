/*
 * Reads dictionary entries from a memory-mapped ODC2 file. The header gives offsets to a hash
 * table, a posting area, an entry area, and two code tables. candidates() normalizes a term,
 * hashes it with fnv1a to find its posting group through linear probing, and decodes the entry
 * record that each posting points to, viewed through one form and one reading. All reads use
 * absolute offsets into a read-only buffer. The only mutable state is the optional heap copy of
 * the hash table that warmIndex() builds.
 */
package com.jalnonia.jp

import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.Py
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.text.Normalizer

/**
 * Reader of the ODC2 dictionary file written by [DictBuilder]: a hash table of NFKC keys over
 * posting groups, each posting pointing at an entry record. The file is memory-mapped and read
 * with absolute gets only, so [candidates] is safe from any thread.
 */
class DictFile private constructor(private val buf: ByteBuffer) : Dict {
    /**
     * Header fields are little-endian ints at fixed offsets after the 4-byte magic. All area
     * offsets are measured from the start of the file.
     */
    private val tableSize = buf.getInt(4)
    /**
     * Hash values are reduced with this mask, and probing wraps with it, so every probe stays
     * inside the table.
     */
    private val mask = buf.getInt(8)
    private val tableOff = buf.getInt(12)
    private val postingsOff = buf.getInt(16)
    private val entriesOff = buf.getInt(20)
    private val codesOff = buf.getInt(28)
    private val posCodes: List<String>
    private val markCodes: List<String>

    /**
     * Stays null until warmIndex() runs. It is volatile, so other threads either see no table at
     * all or the fully filled table.
     */
    @Volatile private var table: IntArray? = null

    /**
     * The code tables are a count byte followed by that many 0-terminated strings, first for
     * part-of-speech codes and then for marks. Senses refer to these strings by one-byte index.
     */
    init {
        var p = codesOff
        val pc = ArrayList<String>(); val mc = ArrayList<String>()
        // u8(p++) is evaluated once, as the repeat count, and moves p past the count byte.
        repeat(u8(p++)) { val s = z(p); pc += s.first; p = s.second }
        repeat(u8(p++)) { val s = z(p); mc += s.first; p = s.second }
        posCodes = pc; markCodes = mc
    }

    private fun u8(at: Int) = buf.get(at).toInt() and 0xff
    private fun u16(at: Int) = buf.getShort(at).toInt() and 0xffff
    /** The 0-terminated UTF-8 string at [at] and the offset just past its terminator. */
    private fun z(at: Int): Pair<String, Int> {
        var e = at
        // Scans to the terminator. The returned offset is where the next field starts.
        while (buf.get(e) != 0.toByte()) e++
        val b = ByteArray(e - at)
        for (i in b.indices) b[i] = buf.get(at + i)
        return String(b, Charsets.UTF_8) to e + 1
    }

    /** Loads the hash table and touches the postings now instead of on the first lookup. */
    fun warmIndex() {
        // Repeated calls do nothing once the table is loaded.
        if (table != null) return
        val t = IntArray(tableSize)
        for (i in 0 until tableSize) t[i] = buf.getInt(tableOff + i * 4)
        var sum = 0
        // Reads one byte every 4096 bytes across the posting area, so those mapped pages are
        // loaded now rather than during the first lookups.
        for (i in postingsOff until entriesOff step 4096) sum += buf.get(i)
        // Assigned only after it is fully filled.
        table = t
    }

    /**
     * Falls back to reading the mapped file when warmIndex() has not run.
     */
    private fun slot(i: Int): Int = table?.get(i) ?: buf.getInt(tableOff + i * 4)

    /** Offset of the posting group for [key], or -1. */
    private fun group(key: ByteArray): Int {
        var s = fnv1a(key) and mask
        while (true) {
            val off = slot(s)
            // A slot value of 0 marks an empty slot, so the key is absent. This means no posting
            // group can start at offset 0 of the posting area.
            if (off == 0) return -1
            val at = postingsOff + off
            // A group begins with its 0-terminated key bytes. The terminator check stops a longer
            // stored key that shares the same prefix from matching.
            var same = buf.get(at + key.size) == 0.toByte()
            var i = 0
            while (same && i < key.size) { if (buf.get(at + i) != key[i]) same = false; i++ }
            // Points past the key's terminator, at the group's posting count byte.
            if (same) return at + key.size + 1
            // Linear probing: try the next slot and wrap at the table's end. The loop ends only at
            // a match or an empty slot.
            s = (s + 1) and mask
        }
    }

    override fun candidates(term: String): List<DictEntry> {
        // Keys are stored in NFKC form, so the term is normalized the same way. For example, a
        // full-width "Ａ" becomes "A".
        val key = Normalizer.normalize(term, Normalizer.Form.NFKC)
        if (key.isEmpty()) return emptyList()
        // A single ASCII character, and anything Py.isDigit accepts, never produces candidates.
        // For example, both "a" and a full-width "ａ" return empty here.
        if ((key.codePointCount(0, key.length) == 1 && key[0].code < 128) || Py.isDigit(key)) return emptyList()
        var p = group(key.toByteArray(Charsets.UTF_8))
        if (p < 0) return emptyList()
        // The count is one unsigned byte, so a group holds at most 255 postings.
        val n = u8(p++)
        val out = ArrayList<DictEntry>(n)
        for (order in 0 until n) {
            // Each posting is 7 bytes. The entry offset is an int relative to entriesOff, followed
            // by the reading index at +4 and the form index at +5.
            val entryOff = buf.getInt(p); val ri = u8(p + 4); val fi = u8(p + 5)
            p += 7
            // order records the posting's position, so the file's ordering of candidates is kept.
            out += entry(entriesOff + entryOff, ri, fi, order)
        }
        return out
    }


    /** Decodes the entry record at [at], seen through form [fi] read as reading [ri]. */
    private fun entry(at: Int, ri: Int, fi: Int, order: Int): DictEntry {
        var p = at
        // The record begins with seq as an int and jlpt as one byte at +4. The fields that follow
        // start 6 bytes in.
        val seq = buf.getInt(p); val jlpt = u8(p + 4); p += 6
        val forms = ArrayList<Form>()
        repeat(u8(p++)) {
            val (text, q) = z(p); p = q
            val flags = u8(p++); val k = u8(p++)
            // Reading indices that this form is restricted to.
            val rs = List(k) { u8(p + it) }; p += k
            forms += Form(text, flags, rs)
        }
        val readings = ArrayList<Reading>()
        repeat(u8(p++)) {
            val (kana, q) = z(p); p = q
            val flags = u8(p++)
            // Five unsigned 16-bit values, 10 bytes in total, followed by a counted list of pitch
            // bytes.
            val corpus = u16(p); val jpdb = u16(p + 2); val novel = u16(p + 4); val anime = u16(p + 6)
            val kanaRank = u16(p + 8); p += 10
            val np = u8(p++); val pitch = List(np) { u8(p + it) }; p += np
            readings += Reading(kana, flags and DictBuilder.R_COMMON != 0, corpus, jpdb, novel, anime, kanaRank, pitch)
        }
        val senses = ArrayList<Sense>()
        repeat(u8(p++)) {
            // Part-of-speech and mark values are one-byte indices into the code tables read in
            // init.
            val np = u8(p++); val pos = List(np) { posCodes[u8(p + it)] }; p += np
            val nm = u8(p++); val marks = List(nm) { markCodes[u8(p + it)] }; p += nm
            val info = ArrayList<String>(); repeat(u8(p++)) { val (s, q) = z(p); info += s; p = q }
            // af and ar hold the form and reading indices that the sense is restricted to. An
            // empty list means the sense is not restricted.
            val na = u8(p++); val af = List(na) { u8(p + it) }; p += na
            val nr = u8(p++); val ar = List(nr) { u8(p + it) }; p += nr
            val glosses = ArrayList<String>(); repeat(u8(p++)) { val (s, q) = z(p); glosses += s; p = q }
            senses += Sense(pos, glosses, marks, info, af, ar)
        }
        val examples = ArrayList<Example>()
        repeat(u8(p++)) {
            val sense = u8(p++)
            val (ja, q) = z(p); val (en, r) = z(q); p = r
            examples += Example(sense, ja, en)
        }
        // If fi is out of range, there is no form: the headword becomes "" and the flags become 0.
        val form = forms.getOrNull(fi)
        val ff = form?.flags ?: 0
        // Senses restricted to other forms or readings are left out; if that leaves none, all stay.
        val kanjiForm = form != null && !form.kana
        val fit = senses.filter { s ->
            (!kanjiForm || s.applyForms.isEmpty() || fi in s.applyForms) &&
                (s.applyReadings.isEmpty() || ri in s.applyReadings)
        }.ifEmpty { senses }
        // Part-of-speech codes are collected from every sense, not just the fitting ones, and are
        // kept in first-seen order without duplicates. The word-class flags below are therefore
        // entry-wide.
        val pos = LinkedHashSet<String>().also { set -> senses.forEach { set.addAll(it.pos) } }
        // A search-only or old-kanji form is shown through the first kanji form that has neither
        // flag. If no such form exists, its own text is used.
        val headword = if (form == null) "" else if (ff and (DictBuilder.F_SEARCH_ONLY or DictBuilder.F_OLD_KANJI) != 0)
            forms.firstOrNull { !it.kana && it.flags and (DictBuilder.F_SEARCH_ONLY or DictBuilder.F_OLD_KANJI) == 0 }?.text ?: form.text
            else form.text
        // jlpt 1..5 becomes "N1".."N5", and any other value becomes "". An entry counts as common
        // when either the viewing form or the viewing reading is common.
        return DictEntry(
            reading = readings.getOrNull(ri)?.kana ?: "",
            meanings = fit.map { it.glosses.joinToString("; ") },
            jlpt = if (jlpt in 1..5) "N$jlpt" else "",
            common = ff and DictBuilder.F_COMMON != 0 || readings.getOrNull(ri)?.common == true,
            conjugates = pos.any { it in CONJUGATING },
            vs = "vs" in pos,
            noun = pos.any { it in NOUNS },
            adjNa = "adj-na" in pos,
            adverb = "adv" in pos || "adv-to" in pos,
            seq = seq,
            headword = headword,
            forms = forms,
            readings = readings,
            senses = fit,
            pos = pos,
            usuallyKana = fit.any { it.usuallyKana },
            formKana = ff and DictBuilder.F_KANA != 0,
            searchOnly = ff and DictBuilder.F_SEARCH_ONLY != 0,
            rareForm = ff and (DictBuilder.F_RARE or DictBuilder.F_IRREGULAR) != 0,
            examples = examples,
            order = order,
        ).withReading(ri)
    }

    companion object {
        /**
         * Part-of-speech codes that set the noun flag.
         */
        private val NOUNS = setOf("n", "n-adv", "n-t", "n-suf", "n-pref", "n-pr", "pn")

        /** Part-of-speech codes of classes that inflect (verbs, i-adjectives, auxiliaries); not `vs`. */
        val CONJUGATING: Set<String> = setOf(
            "aux-v", "v1", "v1-s", "v5aru", "v5b", "v5g", "v5k", "v5k-s", "v5m", "v5n", "v5r", "v5r-i",
            "v5s", "v5t", "v5u", "v5u-s", "v5uru", "vk", "vs-i", "vs-s", "vs-c", "vz", "vn", "vr",
            "v2a-s", "v2b-k", "v2b-s", "v2d-k", "v2d-s", "v2g-k", "v2g-s", "v2h-k", "v2h-s", "v2k-k",
            "v2k-s", "v2m-k", "v2m-s", "v2n-s", "v2r-k", "v2r-s", "v2s-s", "v2t-k", "v2t-s", "v2w-s",
            "v2y-k", "v2y-s", "v2z-s", "v4b", "v4g", "v4h", "v4k", "v4m", "v4n", "v4r", "v4s", "v4t",
            "adj-i", "adj-ix", "adj-ku", "adj-shiku", "adj-nari", "aux", "aux-adj", "cop",
        )

        /** 32-bit FNV-1a over the bytes; shared by the builder and the reader. */
        fun fnv1a(b: ByteArray): Int {
            // The standard 32-bit FNV offset basis and prime. Int overflow wraps modulo 2^32,
            // exactly as the unsigned algorithm does, and masking with 0xff hashes bytes of 0x80
            // and above as unsigned values.
            var h = 0x811C9DC5.toInt()
            for (x in b) h = (h xor (x.toInt() and 0xff)) * 0x01000193
            return h
        }

        fun open(f: File): DictFile {
            // A MappedByteBuffer stays valid after its channel is closed, so the file can be
            // closed here.
            val buf = RandomAccessFile(f, "r").use { raf ->
                raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
            }.order(ByteOrder.LITTLE_ENDIAN)
            // Requires the "ODC2" magic and room for a 64-byte header before any offset is read.
            if (buf.capacity() < 64 || buf.get(0) != 'O'.code.toByte() || buf.get(1) != 'D'.code.toByte() ||
                buf.get(2) != 'C'.code.toByte() || buf.get(3) != '2'.code.toByte()) throw IOException("not an ODC2 file: $f")
            return DictFile(buf)
        }
    }
}
