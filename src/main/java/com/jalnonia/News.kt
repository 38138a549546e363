package com.jalnonia

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Japanese News feed: an index of outlets and articles, and the
 * full articles themselves.
 *
 * An article is paragraphs of Japanese to read or listen to. `ruby`
 * lines each reading over the text it belongs to — character ranges
 * into `text`, so a display can draw them over the glyphs without any
 * text matching here.
 */
object News {

    /** One outlet whose articles the feed carries. */
    data class Source(
        val id: String,
        val name: String,
        val short: String,
        val url: String,
        val attribution: String,
    )

    /** A row in the article list — everything but the paragraphs. */
    data class Brief(
        val id: String,             // "<source>/<newsID>"
        val sourceId: String,
        val published: String,
        val title: String,
        val image: String?,
        val hasAudio: Boolean,
        val paragraphs: Int,
    ) {
        /**
         * Without a '/', substringAfter returns the whole id.
         */
        val newsId: String get() = id.substringAfter('/')
    }

    data class Index(
        val sources: List<Source>,
        val articles: List<Brief>,
    )

    /** A run of Japanese plus the readings that go over it. */
    data class Block(val text: String, val ruby: List<Ruby>)

    data class Ruby(val start: Int, val length: Int, val reading: String)

    data class Audio(val file: String, val seconds: Float)

    /** A full article, ready to read or listen to. */
    data class Article(
        val id: String,
        val source: Source?,
        val published: String,
        val link: String?,
        val title: Block,
        val paragraphs: List<Block>,
        val image: String?,
        val audio: Audio?,
    ) {
        val newsId: String get() = id.substringAfter('/')
        val sourceId: String get() = id.substringBefore('/')
    }

    /** Null for an absent, JSON-null or empty field — unlike `optString`. */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }

    fun parseIndex(json: String): Index {
        val root = JSONObject(json)

        val sources = mutableListOf<Source>()
        // A missing array counts as empty. getJSONObject throws if an element is not an object.
        val srcArr = root.optJSONArray("sources") ?: JSONArray()
        for (i in 0 until srcArr.length()) {
            val s = srcArr.getJSONObject(i)
            sources.add(
                Source(
                    s.optString("id"),
                    s.optString("name"),
                    s.optString("short"),
                    s.optString("url"),
                    s.optString("attribution"),
                )
            )
        }

        val articles = mutableListOf<Brief>()
        val artArr = root.optJSONArray("articles") ?: JSONArray()
        for (i in 0 until artArr.length()) {
            val a = artArr.getJSONObject(i)
            val id = a.optString("id")
            // Rows without an id are left out, since `newsId` and lookups rely on it.
            if (id.isEmpty()) continue
            articles.add(
                Brief(
                    id = id,
                    sourceId = a.optString("source", id.substringBefore('/')),
                    published = a.optString("published"),
                    title = a.optString("title"),
                    image = a.stringOrNull("image"),
                    hasAudio = !a.isNull("audio"),
                    paragraphs = a.optInt("paragraphs"),
                )
            )
        }
        return Index(sources, articles)
    }

    fun parseArticle(json: String): Article {
        val root = JSONObject(json)

        val paragraphs = mutableListOf<Block>()
        val paraArr = root.optJSONArray("paragraphs") ?: JSONArray()
        for (i in 0 until paraArr.length()) {
            block(paraArr.getJSONObject(i))?.let { paragraphs.add(it) }
        }

        return Article(
            id = root.optString("id"),
            source = root.optJSONObject("source")?.let { s ->
                Source(
                    s.optString("id"),
                    s.optString("name"),
                    s.optString("short"),
                    s.optString("url"),
                    s.optString("attribution"),
                )
            },
            published = root.optString("published"),
            link = root.stringOrNull("link"),
            title = block(root.optJSONObject("title")) ?: Block("", emptyList()),
            paragraphs = paragraphs,
            image = root.stringOrNull("image"),
            audio = audio(root),
        )
    }

    /** `audio` is either an object with `file` and `duration` or a bare filename string; accept both. */
    private fun audio(root: JSONObject): Audio? {
        root.optJSONObject("audio")?.let { a ->
            val file = a.stringOrNull("file") ?: return null
            return Audio(file, a.optDouble("duration", 0.0).toFloat())
        }
        // The bare-string form has no duration, so it is 0.
        return root.stringOrNull("audio")?.let { Audio(it, 0f) }
    }

    private fun block(b: JSONObject?): Block? {
        if (b == null) return null
        val text = b.optString("text")
        // A block with empty text is dropped, so an article can hold fewer paragraphs than the
        // index's `paragraphs` count.
        if (text.isEmpty()) return null
        val rubyArr = b.optJSONArray("ruby") ?: JSONArray()
        val ruby = mutableListOf<Ruby>()
        for (i in 0 until rubyArr.length()) {
            // Each entry is [start, length, reading]. Entries that are not arrays, or have fewer
            // than three items, are skipped.
            val r = rubyArr.optJSONArray(i) ?: continue
            if (r.length() < 3) continue
            val start = r.optInt(0)
            val len = r.optInt(1)
            // Ranges that fall outside `text` are dropped so a display never indexes past the end.
            // For example, with 5 characters, start 3 and length 3 reach 6 and are dropped.
            if (start < 0 || len <= 0 || start + len > text.length) continue
            ruby.add(Ruby(start, len, r.optString(2)))
        }
        return Block(text, ruby)
    }

    private val STAMP = Regex("""^\d{4}-(\d{2})-(\d{2})T(\d{2}:\d{2})""")

    /**
     * The publication instant as a Japanese newspaper would print it —
     * "5月17日 14:05" — or empty when it has no parseable date. No
     * zone conversion is done.
     */
    fun publishedLabel(iso: String): String {
        val m = STAMP.find(iso) ?: return ""
        val (month, day, time) = m.destructured
        // Leading zeros are trimmed, so month "05" and day "07" print as "5月7日".
        return "${month.trimStart('0')}月${day.trimStart('0')}日 $time"
    }

    /** The date part (first ten characters) of a timestamp, or empty when shorter. */
    fun dayOf(iso: String): String = if (iso.length >= 10) iso.substring(0, 10) else ""
}
