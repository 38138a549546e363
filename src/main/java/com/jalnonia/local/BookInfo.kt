/*
 * Builds an Info record for a book. It returns the cached JSON stored next to the book file unless
 * refresh is set; otherwise it uses the book's own description as the synopsis and searches
 * Wikipedia for a page summary only when that description is empty. Every freshly built Info is
 * written back to the cache, so later loads skip the network. Failures in reading the cache,
 * querying Wikipedia or writing the cache are caught and reported through Diag. One HTTP client
 * with short timeouts is shared by all requests.
 */
package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.book.BookMeta
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Book synopsis, with Wikipedia as the fallback source and a local JSON cache
 * in the books directory.
 */
object BookInfo {
    /**
     * synopsisSource is "book" for the metadata description, "Wikipedia" for a fetched extract,
     * and empty when neither gave text.
     */
    data class Info(
        val synopsis: String,
        val synopsisSource: String,  // "Wikipedia" | "book" | ""
        val wikiTitle: String,
        val publisher: String,
        val date: String,
        val identifier: String,
        val edition: String,
        val firstPublished: String,
        val charCount: Int,
    )

    /** Where the Wikipedia lookups go; a setting so tests and a local setup can point it elsewhere. */
    @Volatile var wikiBase = "https://ja.wikipedia.org"

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * The name comes from the local file's name without its extension, so a local file abc.epub
     * maps to abc.info.json in BookFiles.dir.
     */
    fun cacheFile(ref: Books.Ref) =
        File(BookFiles.dir,
             BookFiles.localFile(ref.key, ref.format).nameWithoutExtension + ".info.json")

    fun load(ref: Books.Ref, meta: BookMeta, charCount: Int,
             refresh: Boolean = false): Info {
        val f = cacheFile(ref)
        if (!refresh && f.exists()) {
            try {
                // optString yields an empty string for missing keys, so partial cache files still
                // load. A cached charCount takes precedence over the argument, which is used only
                // when the key is absent.
                val j = JSONObject(f.readText())
                return Info(
                    synopsis    = j.optString("synopsis"),
                    synopsisSource = j.optString("synopsisSource"),
                    wikiTitle   = j.optString("wikiTitle"),
                    publisher   = j.optString("publisher"),
                    date        = j.optString("date"),
                    identifier      = j.optString("identifier"),
                    edition         = j.optString("edition"),
                    firstPublished  = j.optString("firstPublished"),
                    charCount   = j.optInt("charCount", charCount),
                )
            } catch (e: Exception) {
                // After an unreadable or malformed cache is reported, load falls through to
                // rebuild the record and overwrite the file.
                Diag.report("books:info-cache", e, ref.title)
            }
        }

        var synopsis = meta.description
        var source = if (synopsis.isNotEmpty()) "book" else ""
        var wikiTitle = ""
        if (synopsis.isEmpty()) {
            try {
                // A null result leaves synopsis empty and source "".
                wikipedia(ref.title)?.let { (t, s) ->
                    wikiTitle = t; synopsis = s; source = "Wikipedia"
                }
            } catch (e: Exception) {
                Diag.report("books:wikipedia", e, ref.title)
            }
        }

        val info = Info(synopsis, source, wikiTitle, meta.publisher, meta.date,
                        meta.identifier, meta.edition, meta.firstPublished, charCount)
        try {
            // The directory is created first because the cache may be the first file written
            // there.
            BookFiles.dir.mkdirs()
            f.writeText(JSONObject()
                .put("synopsis", info.synopsis)
                .put("synopsisSource", info.synopsisSource)
                .put("wikiTitle", info.wikiTitle)
                .put("publisher", info.publisher)
                .put("date", info.date)
                .put("identifier", info.identifier)
                .put("edition", info.edition)
                .put("firstPublished", info.firstPublished)
                .put("charCount", info.charCount).toString())
        } catch (e: Exception) {
            Diag.report("books:info-write", e, ref.title)
        }
        return info
    }

    /** Search Japanese Wikipedia, return the best page's title + extract. */
    private fun wikipedia(rawTitle: String): Pair<String, String>? {
        // For example, "作品（上） 3" loses the note and then the trailing number, giving "作品"; any
        // "第N巻" is removed as well.
        val q = rawTitle
            .replace(Regex("[（(][^）)]*[）)]"), "")   // drop parenthesised notes
            .replace(Regex("\\s*\\d+\\s*$"), "")       // drop trailing volume number
            .replace(Regex("第?\\d+巻"), "")
            .trim()
        // A title made only of notes and numbers gives an empty query, and no request is sent.
        if (q.isEmpty()) return null
        val enc = URLEncoder.encode(q, "UTF-8")
        val search = get("$wikiBase/w/api.php?action=query" +
            "&list=search&format=json&srlimit=5&srsearch=$enc") ?: return null
        // Missing keys make these getters throw, which load catches as a Wikipedia failure.
        val hits = JSONObject(search).getJSONObject("query").getJSONArray("search")
        if (hits.length() == 0) return null

        // Prefer titles without a trailing parenthetical qualifier; otherwise
        // fall back to the first hit.
        var pick = ""
        // Among at most five hits, the first title that does not end in a parenthesised qualifier
        // is chosen, so "作品 (小説)" loses to "作品".
        for (i in 0 until hits.length()) {
            val t = hits.getJSONObject(i).getString("title")
            if (!t.contains(Regex("[（(].*[）)]$"))) { pick = t; break }
        }
        if (pick.isEmpty()) pick = hits.getJSONObject(0).getString("title")

        // URLEncoder turns spaces into "+", which a path segment does not read as a space, so each
        // "+" is replaced with %20.
        val sum = get("$wikiBase/api/rest_v1/page/summary/" +
            URLEncoder.encode(pick, "UTF-8").replace("+", "%20")) ?: return null
        val extract = JSONObject(sum).optString("extract").trim()
        return if (extract.isEmpty()) null else pick to extract
    }

    private fun get(url: String): String? {
        val req = Request.Builder().url(url)
            .header("User-Agent", "Oros/1.0 (Japanese reader; contact: none)")
            .build()
        // A non-success status yields null, which callers treat as no result. Timeouts and network
        // errors are thrown from execute instead.
        return client.newCall(req).execute().use { r ->
            if (r.isSuccessful) r.body?.string() else null
        }
    }
}
