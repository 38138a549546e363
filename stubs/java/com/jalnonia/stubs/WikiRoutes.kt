// Stand-in: answers the two Wikipedia calls local/BookInfo makes (a full-text search and a page
// summary) from the hand-made pages in stubs/server-data/wiki/pages.json. Not Wikipedia.
package com.jalnonia.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

object WikiRoutes {
    private fun pages(s: StubServer): JSONArray = JSONArray(File(s.dataDir, "wiki/pages.json").readText())

    fun install(s: StubServer) {
        // GET /w/api.php?action=query&list=search&srsearch=Q&srlimit=N: pages whose title or text holds Q.
        s.route("/w/api.php") { ex, hit ->
            val q = hit.query.split('&').map { it.split('=', limit = 2) }
                .associate { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            val term = q["srsearch"].orEmpty()
            val limit = q["srlimit"]?.toIntOrNull() ?: 10
            val ps = pages(s)
            val out = JSONArray()
            for (i in 0 until ps.length()) {
                val p = ps.getJSONObject(i)
                // Matches by case-sensitive substring in file order, unlike Wikipedia's
                // case-insensitive ranked full-text search; pageid is the list position plus one,
                // not a real page id.
                if (out.length() < limit && term.isNotEmpty() &&
                    (p.getString("title").contains(term) || p.optString("extract").contains(term)))
                    out.put(JSONObject().put("title", p.getString("title")).put("pageid", i + 1))
            }
            StubServer.send(ex, 200, JSONObject().put("query", JSONObject().put("search", out)).toString(),
                "application/json; charset=utf-8")
        }
        // GET /api/rest_v1/page/summary/<title>: the page's title and extract, or 404.
        s.route("/api/rest_v1/page/summary/") { ex, hit ->
            val title = hit.path.removePrefix("/api/rest_v1/page/summary/")
            val ps = pages(s)
            // Needs an exact title match, while Wikipedia treats underscores and spaces in titles
            // as the same.
            val p = (0 until ps.length()).map { ps.getJSONObject(it) }.firstOrNull { it.getString("title") == title }
            if (p == null) StubServer.send(ex, 404, JSONObject().put("title", "Not found.").toString(), "application/json")
            else StubServer.send(ex, 200, JSONObject().put("title", title).put("extract", p.optString("extract")).toString(),
                "application/json; charset=utf-8")
        }
    }
}
