/*
 * Builds the dictionary pack and kanji table from the files under stubs/server-data/dict into a
 * temporary directory, then reads them back to check entries, deinflection, furigana, sentence
 * words and series overrides. The build happens once per class through lazy companion properties,
 * so every test shares the same files, and the first use of dict forces dir to be built.
 */
package com.jalnonia.jp

import com.jalnonia.OrosApi
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.KanjiReadingsBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import com.jalnonia.v2.ReadingUtils
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packs built from the stand-in's hand-made sources, read back and used for readings and lookups. */
@RunWith(RobolectricTestRunner::class)
class DictBuildTest {
    companion object {
        private val dir: File by lazy {
            // listFiles()!! throws when the source folder is missing, failing whichever test first
            // touches dict; the two builders then write oros-dict.bin and kanji.tsv beside the
            // copied files.
            Files.createTempDirectory("dict").toFile().also { d ->
                File("stubs/server-data/dict").listFiles()!!.filter { it.isFile }.forEach { it.copyTo(File(d, it.name)) }
                DictBuilder(d).build(File(d, "oros-dict.bin"))
                KanjidicBuilder.build(d, File(d, "kanji.tsv"))
            }
        }
        private val dict by lazy { DictFile.open(File(dir, "oros-dict.bin")).also { it.warmIndex() } }
        /**
         * Readings per kanji come from KanjiReadingsBuilder alone, so they don't wait on the
         * dictionary build.
         */
        private val readings by lazy { Packs.kanjiReadings(KanjiReadingsBuilder.build()) }
    }

    @Test fun builtFileReadsBackEveryPart() {
        val e = dict.lookup("食べる")!!
        assertEquals(listOf(1000010, "たべる", "N5", listOf(2)), listOf(e.seq, e.reading, e.jlpt, e.pitch))
        // ranks: BCCWJ LUW from consolidated.csv, jpdb, jiten novel (consolidated fallback), jiten anime
        assertEquals(listOf(420, 350, 380, 400), listOf(e.freqCorpus, e.freqJpdb, e.freqNovel, e.freqAnime))
        assertEquals(listOf("to eat"), e.senses[0].glosses)
        assertTrue(e.hasClass(DictFile.CONJUGATING) && !e.vs)
        assertTrue(dict.lookup("勉強")!!.let { it.vs && it.noun })
        // kana and katakana spellings reach the same entry; the example comes from Jitendex
        val neko = dict.lookup("ねこ")!!
        assertEquals(1000050, dict.lookup("ネコ")!!.seq)
        assertEquals("I like cats.", neko.examples.single().en)
        // a second reading carries its own rank
        assertEquals(listOf("ゆく", 4200), dict.lookup("ゆく")!!.let { listOf(it.reading, it.freqJpdb) })
        // single ASCII characters and digit strings are never indexed
        assertTrue(dict.candidates("x").isEmpty() && dict.candidates("123").isEmpty() && dict.candidates("犬").isEmpty())
        val k = Kanjidic.parse(File(dir, "kanji.tsv").readText()).lookup('猫')!!
        assertEquals(listOf(listOf("ビョウ"), listOf("ねこ"), 11, 8, 0), listOf(k.on, k.kun, k.strokes, k.grade, k.jlpt))
    }

    @Test fun lookupDeinflectsTabetaToTaberu() {
        // Given the sentence and 5, 8, the first slice is 食べた, the characters at offsets 5, 6 and
        // 7 of 昨日パンを食べた; no series layer is passed.
        val s = Slices(LayeredDict(null, MemoDict(dict))).enumerate("昨日パンを食べた", 5, 8).first()
        assertEquals(listOf("食べた", "食べる", listOf("past")), listOf(s.surface, s.base, s.inflections))
        assertEquals(1000010, s.entry!!.seq)
        // The polite negative past of an ichidan verb reaches it too.
        assertTrue(Deinflect.deinflect("食べませんでした", dict).any { it.base == "食べる" && it.tags == listOf("polite+negative+past") })
    }

    @Test fun furiganaAndReadingsPerKanji() {
        // The katakana reading ベンキョウ is split per kanji: 勉 takes べん and 強 takes きょう, each Ruby
        // covering one character.
        assertEquals(listOf(Furigana.Ruby(0, 1, "べん"), Furigana.Ruby(1, 1, "きょう")), Furigana.compute("勉強", "ベンキョウ", readings))
        assertEquals(listOf(Furigana.Ruby(0, 1, "た")), Furigana.compute("食べる", "たべる", readings))
        // A reading that doesn't fit the word yields null rather than partial ruby.
        assertEquals(null, Furigana.compute("食べる", "のむ", readings))
        // 言い争う: 言 reads い, the very kana after it, so 争 is not left with いあらそ.
        assertEquals(listOf("あらそ", "そう"), readings["争"])
        // Kuromoji runs without a user dictionary here, and there is no series layer.
        val words = XrtBuilder(KuromojiAnalyzer(null), dict, null, readings, MemoDict(dict)).buildText("猫が食べた")
        val tabeta = words.first { it.surface == "食べた" }
        assertEquals(listOf("タベタ", "past"), listOf(tabeta.reading, tabeta.inflection))
        val anki = ReadingUtils.buildFuriganaSentence(words.map { w ->
            OrosApi.XRTWord(w.surface, w.dictIndex, w.inflection, w.reading, w.subReadings,
                w.furigana.map { OrosApi.FuriganaSpan(it.index, it.count, it.reading) }) })
        // Readings follow their kanji in brackets, and a space separates 猫が from 食べた.
        assertEquals("猫[ねこ]が 食[た]べた", anki)
    }

    @Test fun seriesTermsWinOverJmdict() {
        val json = """[{"term":"猫","reading":"ねこ","meaning":"Tama, the ship's cat"},{"term":"ミケ","reading":"ミケ","meaning":"Mike"}]"""
        val series = Packs.seriesDict(json)
        // The series layer is asked first, so its meaning replaces the dictionary's for 猫.
        assertEquals("Tama, the ship's cat", LayeredDict(series, dict).lookup("猫")!!.meanings.single())
        // The same JSON feeds Kuromoji's user dictionary, so ミケ comes out as one word.
        val b = XrtBuilder(KuromojiAnalyzer(Packs.kuromojiUserDict(json)), dict, series, readings, MemoDict(dict))
        val words = b.buildText("ミケは猫")
        assertNotNull(words.firstOrNull { it.surface == "ミケ" })
        // Only words with a table slot are kept; both of them, ミケ and 猫, must be marked as series
        // overrides.
        val slots = words.filter { it.dictIndex >= 0 }.map { b.tableEntries()[it.dictIndex].entry }
        assertTrue(slots.size == 2 && slots.all { it.override })
    }
}
