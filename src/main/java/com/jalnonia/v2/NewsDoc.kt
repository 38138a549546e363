/*
 * Serves a remote news article to the reader. open fetches it through app.api, stores it and wraps
 * it in a NewsBook, and afterwards title and header read the stored article. Before open succeeds,
 * title falls back to the list title and header is null.
 */
package com.jalnonia.v2

import com.jalnonia.News
import com.jalnonia.book.BookSource
import com.jalnonia.book.NewsBook
import com.jalnonia.book.WholeBook

/** News article as a [ReaderDoc]: fetched on open into a [NewsBook], with its
 *  header (image, narration, meta) kept for the reader's top. Progress isn't
 *  tracked. */
class NewsDoc(private val sourceId: String, private val newsId: String, private val listTitle: String) : ReaderDoc {

    /**
     * Null until open succeeds.
     */
    @Volatile private var article: News.Article? = null

    /**
     * Source and news id together form a stable key.
     */
    override val id get() = "news:$sourceId/$newsId"
    override val kind get() = ReaderPrefs.Kind.ARTICLE
    override fun title() = article?.title?.text ?: listTitle

    override fun open(app: App): BookSource {
        // error throws IllegalStateException when there is no api or no article.
        val api = app.api ?: error("sign in to read the news")
        val a = api.fetchNewsArticle(sourceId, newsId) ?: error("article unavailable")
        article = a
        return NewsBook(a)
    }

    /**
     * Reading always starts at offset 0, and saveProgress discards offsets.
     */
    override fun resumeAt(app: App, whole: WholeBook) = 0
    override fun saveProgress(app: App, offset: Int) {}

    fun article(): News.Article? = article

    override fun header(): ReaderHeader? {
        val a = article ?: return null
        // The byline drops an empty published label and a missing source. A label plus a name
        // gives "label  ·  name".
        return ReaderHeader(
            imageOf = if (a.image != null) sourceId to newsId else null,
            audioOf = if (a.audio != null) sourceId to newsId else null,
            audioSeconds = a.audio?.seconds ?: 0f,
            byline = listOfNotNull(News.publishedLabel(a.published).ifEmpty { null }, a.source?.name)
                .joinToString("  ·  "))
    }
}
