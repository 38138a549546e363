/*
 * Flattens every chapter of a BookSource into one coordinate space. Each chapter title and
 * paragraph becomes an Entry followed by one separator position. chapterStarts records each
 * chapter's first global offset, which globalOffset and chapterAt use to convert between
 * chapter-local and global positions.
 */
package com.jalnonia.book

import java.io.IOException

/**
 * 全章を1本の文字列座標に展開した本文。
 */
class WholeBook private constructor(
    val entries: List<Entry>,
    /** 各章の先頭の全体座標。 */
    val chapterStarts: IntArray,
    val chapterTitles: List<String>,
    val charCount: Int,
) {
    /** 章内のオフセットを全体座標へ変換する。 */
    fun globalOffset(chapter: Int, offset: Int): Int =
        if (chapter > 0) (chapterStarts.getOrNull(chapter) ?: 0) + offset
        else offset

    /** 全体座標からその座標を含む章を求める。 */
    fun chapterAt(global: Int): Int {
        var c = 0
        // Picks the last chapter whose start is at or before global, ignoring later chapters that
        // start at 0. Among empty chapters sharing a start, the last one wins.
        for (i in chapterStarts.indices) if (chapterStarts[i] <= global && (i == 0 || chapterStarts[i] > 0)) c = i
        return c
    }

    /** 全体座標上の1段落（章題の見出しを含む）。 */
    data class Entry(
        val text: String,
        val ruby: List<Ruby>,
        val chapter: Int,
        val heading: Boolean,
        val offset: Int,
    )

    companion object {
        @Throws(IOException::class)
        fun build(src: BookSource): WholeBook {
            val entries = ArrayList<Entry>()
            val n = src.meta.chapterCount
            val starts = IntArray(n)
            val titles = ArrayList<String>()
            var offset = 0
            for (i in 0 until n) {
                val ch = src.chapter(i)
                titles.add(ch.title)
                starts[i] = offset
                // An empty chapter gets a start and a title but no entries, so its start equals
                // the next chapter's start.
                if (ch.charCount == 0) continue
                // 章題を見出しのエントリとして並べる
                if (ch.title.isNotBlank()) {
                    entries.add(Entry(ch.title, emptyList(), i, true, offset))
                    // The +1 reserves one position between entries. For title "一" and paragraph
                    // "ab", the offsets are 0 and 2.
                    offset += ch.title.length + 1
                }
                for (p in ch.paragraphs) {
                    entries.add(Entry(p.text, p.ruby, i, false, offset))
                    offset += p.text.length + 1
                }
            }
            // Subtracting one removes the separator after the last entry.
            return WholeBook(entries, starts, titles, if (offset > 0) offset - 1 else 0)
        }
    }
}
