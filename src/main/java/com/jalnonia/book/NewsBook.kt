package com.jalnonia.book

import com.jalnonia.News

/**
 * ニュース記事 1 本を 1 章の書籍として提供する [BookSource]。
 * 記事の title / source.name / source.attribution / published を
 * [BookMeta] の title / author(出典) / publisher(提供元) / date(日付) にマップする（description は載せない）。
 * 本文はルビ付き [News.Article] の段落をそのまま [Paragraph] へ詰める。
 *
 * 記事は language = "ja"・vertical = false（横書き）で固定。
 */
class NewsBook(private val article: News.Article) : BookSource {

    /**
     * Built once; published is used unchanged as the date.
     */
    override val meta = BookMeta(
        title = article.title.text,
        author = article.source?.name.orEmpty(),
        language = "ja",
        chapterCount = 1,
        vertical = false,
        publisher = article.source?.attribution.orEmpty(),
        date = article.published,
    )

    override fun chapterTitle(index: Int): String = article.title.text

    /**
     * The index is ignored; the single chapter always comes back with index 0.
     */
    override fun chapter(index: Int): Chapter = Chapter(
        index = 0,
        title = article.title.text,
        paragraphs = article.paragraphs.map { p ->
            Paragraph(p.text, p.ruby.map { it.toRuby() })
        },
    )

    /** News.Ruby（開始＋長さ）→ Ruby（開始＋終了）へ写す。 */
    private fun News.Ruby.toRuby() = Ruby(start, start + length, reading)

    /** タイトルのルビ。 */
    fun titleRuby(): List<Ruby> = article.title.ruby.map { it.toRuby() }
}
