/*
 * Lists the dictionary source files by name, download URL, expected size and optional SHA-256.
 * Setting base rebuilds all, so every URL follows the current base.
 */
package com.jalnonia.jp.builder

/**
 * The files the dictionary is built from, with their download size and SHA-256 (lowercase hex).
 * They are fetched from [base]; only the jiten.moe CSVs, which are re-published often, carry no
 * checksum and are checked by their header instead.
 */
object DictSources {
    /**
     * A null sha256 marks a source that is checked by its header rather than by checksum.
     */
    data class Source(val file: String, val url: String, val bytes: Long, val sha256: String?)

    /** Where the sources are downloaded from (a setting, so a local server can stand in). */
    @Volatile var base: String = "https://oros-dict.example/dict"
        set(v) { field = v; all = sources(field) }

    /** File name of the jiten.moe frequency list [name] (`anime`, `novel`, `global`). */
    fun jiten(name: String): String = "jiten-$name.csv"

    /**
     * Only the URLs depend on base. The file names, sizes and checksums stay fixed.
     */
    private fun sources(base: String) = listOf(
        Source("jmdict-eng.json.zip", "$base/jmdict-eng.json.zip", 1173,
            "8c079b7cc96fd579b5068d3b670fd0aadfc76396aea32db70c1f1800b24305fb"),
        Source("kanjidic2-en.json.zip", "$base/kanjidic2-en.json.zip", 1105,
            "434216a533c3ea1e7f2c8aca7946eabeef81646a99c5418e5358234f3cd8ef58"),
        Source("jitendex-yomitan.zip", "$base/jitendex-yomitan.zip", 707,
            "b2e7b369834029d65af1ae0887f30dbc11ffd0a956cf806d88968fe565ddd3d8"),
        Source("jpdb-freq.zip", "$base/jpdb-freq.zip", 665,
            "30219e305c35e332a661cc10ae56f9205d2d9400890993078a6ceb69aa97ef12"),
        Source(jiten("anime"), "$base/${jiten("anime")}", 92, null),
        Source(jiten("novel"), "$base/${jiten("novel")}", 77, null),
        Source(jiten("global"), "$base/${jiten("global")}", 79, null),
        Source("consolidated.csv", "$base/consolidated.csv", 165,
            "f1849ef3ba2270459e38f52c79b8a35f9ab677fe8a3e2e4d24480a88a63dc9ae"),
        Source("kanjium_accents.txt", "$base/kanjium_accents.txt", 130,
            "2202afb9e52c17f01332dc284432a5e9668f60947e959975bd19aed4a49c126b"),
        Source("word_jlpt.json", "$base/word_jlpt.json", 169,
            "66f5bec6db4bad3c5ef358f17b9b9acbae448950256c2518531d79d0ff927dff"),
    )

    /** Every source, in download order. */
    @Volatile var all: List<Source> = sources(base)
}
