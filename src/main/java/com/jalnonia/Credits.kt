/*
 * Holds the app's attribution list as fixed data, with no logic and no mutable state. Each section
 * has a title, a list of entries and an optional closing note, and each entry gives a name, a line
 * of who made it and what it provides, a licence and a web address. Everything is built once, when
 * the object is first used, and code that walks the lists sees sections and entries in the order
 * written.
 */
package com.jalnonia

/**
 * The full attribution list, by section.
 */
object Credits {

    /**
     * A plain class, not a data class, so two entries with equal fields are not equal and have no
     * readable toString. The licence is free text rather than a code: some values read "no licence
     * stated" or cover two cases. The url values are written without a scheme.
     */
    class Entry(val name: String, val what: String, val licence: String, val url: String)
    /**
     * The note defaults to an empty string, and Fonts is the only section built without one. An
     * empty entries list is allowed, though none of the sections here uses one.
     */
    class Section(val title: String, val entries: List<Entry>, val note: String = "")

    /**
     * Four sections, in this order: Dictionary, Books and pictures, Fonts, Libraries. The
     * Dictionary note says the dictionary built on the device is under CC BY-SA 4.0 because its
     * sources are CC BY-SA. A source added to or removed from that section may make the note
     * untrue. The Libraries note covers only the LGPL entries.
     */
    val sections = listOf(
        Section("Dictionary", listOf(
            Entry("JMdict", "Electronic Dictionary Research and Development Group",
                  "CC BY-SA 4.0", "edrdg.org/edrdg/licence.html"),
            Entry("KANJIDIC2", "Electronic Dictionary Research and Development Group",
                  "CC BY-SA 4.0", "edrdg.org/edrdg/licence.html"),
            Entry("Jitendex", "Stephen Kraus - example sentences",
                  "CC BY-SA 4.0", "jitendex.org"),
            Entry("Tatoeba", "Tatoeba contributors - example sentences",
                  "CC BY 2.0 FR", "tatoeba.org"),
            Entry("Kanjium", "mifunetoshiro - pitch accents",
                  "CC BY-SA 4.0", "github.com/mifunetoshiro/kanjium"),
            Entry("jiten.moe", "Frequency lists: anime, novels, global",
                  "CC BY-SA 4.0", "jiten.moe"),
            Entry("jpdb", "Frequency list via MarvNC/jpdb-freq-list",
                  "no licence stated", "jpdb.io"),
            Entry("japanese-word-ranks",
                  "PikaPikaGems - BCCWJ, Innocent Corpus, anime and drama ranks",
                  "MIT; lists unstated", "github.com/PikaPikaGems/japanese-word-ranks"),
            Entry("JLPT lists", "Jonathan Waller - JLPT levels",
                  "CC BY", "www.tanos.co.uk/jlpt"),
            Entry("IPADIC", "Nara Institute of Science and Technology, via Kuromoji",
                  "IPADIC licence", "github.com/atilika/kuromoji"),
        ),
            "This app uses the JMdict and KANJIDIC dictionary files. These files are the property " +
            "of the Electronic Dictionary Research and Development Group, and are used in " +
            "conformance with the Group's licence. The app downloads the sources above from " +
            "their publishers and builds its dictionary from them on this device; the result is " +
            "a compilation of CC BY-SA sources and is under CC BY-SA 4.0."
        ),

        Section("Books and pictures", listOf(
            Entry("青空文庫 Aozora Bunko",
                  "Public-domain texts, typed and proofread by volunteers",
                  "public domain", "www.aozora.gr.jp"),
            Entry("Wikipedia", "Book synopses from Japanese Wikipedia",
                  "CC BY-SA 4.0", "ja.wikipedia.org"),
            Entry("TMDB", "Film and series posters",
                  "TMDB terms of use", "www.themoviedb.org"),
        ),
            "This product uses the TMDB API but is not endorsed or certified by TMDB."
        ),

        Section("Fonts", listOf(
            Entry("Noto Sans JP", "Google", "SIL OFL 1.1", "fonts.google.com/noto"),
            Entry("Klee One", "Fontworks", "SIL OFL 1.1", "github.com/fontworks-fonts/Klee"),
        )),

        Section("Libraries", listOf(
            Entry("AndroidX Core, AppCompat, Media3", "Google",
                  "Apache 2.0", "developer.android.com/jetpack/androidx"),
            Entry("Kotlin", "JetBrains",
                  "Apache 2.0", "kotlinlang.org"),
            Entry("OkHttp and Okio", "Square",
                  "Apache 2.0", "square.github.io/okhttp"),
            Entry("Kuromoji", "Atilika",
                  "Apache 2.0", "github.com/atilika/kuromoji"),
            Entry("jcifs-ng", "AgNO3 GmbH & Co. KG and contributors",
                  "LGPL 2.1", "github.com/AgNO3/jcifs-ng"),
            Entry("Bouncy Castle", "Legion of the Bouncy Castle",
                  "MIT", "www.bouncycastle.org"),
            Entry("SLF4J", "QOS.ch",
                  "MIT", "www.slf4j.org"),
            Entry("AnkiDroid API", "AnkiDroid Open Source Team",
                  "LGPL 3.0", "github.com/ankidroid/Anki-Android"),
        ),
            "The LGPL libraries are used unmodified; their source is at the addresses above."
        ),
    )
}
