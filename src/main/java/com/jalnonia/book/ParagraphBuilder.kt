/*
 * Collects text and ruby spans for the current paragraph in sb and ruby. endParagraph trims the
 * text, shifts the spans to match and moves the result into out. build closes any pending
 * paragraph and returns a copy of all finished ones.
 */
package com.jalnonia.book

/**
 * 段落組み立て — ルビ付き本文を蓄積し、段落として確定する。
 */
class ParagraphBuilder {
    private val sb = StringBuilder()
    private val ruby = mutableListOf<Ruby>()
    private val out = mutableListOf<Paragraph>()

    /** 純テキストを追記する。rubyは付かない。 */
    fun text(s: String) {
        sb.append(s)
    }

    /** ルビ付き本文を追記する。[base]が親文字、[reading]が読み。
     *      baseが空ならreadingだけを本文として流し込む。 */
    fun rubyBase(base: String, reading: String) {
        if (base.isEmpty()) {
            sb.append(reading)
            return
        }
        // start is the offset where base begins, so the ruby covers exactly the appended base.
        val start = sb.length
        sb.append(base)
        if (reading.isNotEmpty()) ruby.add(Ruby(start, sb.length, reading))
    }

    /** 組み立て中の本文。長さが次に追記する本文の開始位置になる。 */
    fun pending(): StringBuilder = sb

    /** 書き込み済みの範囲[start,end)へ直接ルビを掛ける。空範囲・空の読みは無視する。 */
    fun attachRuby(start: Int, end: Int, reading: String) {
        if (end > start && reading.isNotEmpty()) ruby.add(Ruby(start, end, reading))
    }

    /** 前後の空白を除いて段落を確定する。空白だけの段落は作らない。 */
    fun endParagraph() {
        val t = sb.toString().trim { it == ' ' || it == '\t' || it == '\u00a0' || it == '\r' || it == '\n' }
        if (t.isNotEmpty()) {
            // lead is where the trimmed text starts. For sb "  漢字 " with ruby [2,4), lead is 2, so
            // the span becomes [0,2). Spans that reach into trimmed whitespace are dropped.
            val lead = sb.indexOf(t)
            out.add(
                Paragraph(
                    t,
                    ruby.map { Ruby(it.start - lead, it.end - lead, it.reading) }
                        .filter { it.start >= 0 && it.end <= t.length },
                ),
            )
        }
        // Resetting here lets build call endParagraph again without adding a duplicate.
        sb.setLength(0)
        ruby.clear()
    }

    fun build(): List<Paragraph> {
        endParagraph()
        return out.toList()
    }
}
