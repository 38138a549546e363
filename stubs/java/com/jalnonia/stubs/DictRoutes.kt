// Stand-in for the dictionary download hosts and for the series-dictionary part of the user's Oros
// server: serves the hand-made files in server-data/dict (with byte ranges, as a file host does) and
// lists server-data/dict/packs as the series-pack manifest.
package com.jalnonia.stubs

import java.io.File
import java.security.MessageDigest

object DictRoutes {
    fun install(s: StubServer) {
        val dir = File(s.dataDir, "dict")
        // GET /dict/<file>, honouring "Range: bytes=N-"; a range starting at the end is 416
        s.route("/dict/") { ex, hit ->
            val f = File(dir, hit.path.removePrefix("/dict/"))
            if (!f.isFile) return@route StubServer.send(ex, 404, "no such source")
            val all = f.readBytes()
            // Only the start is read: an end such as bytes=10-19 is ignored and the rest of the
            // file is sent, and a suffix range bytes=-500 gets the whole file with 200 rather than
            // the last 500 bytes, as HTTP ranges mean.
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
            if (from != null && from >= all.size) StubServer.send(ex, 416, "range not satisfiable")
            else if (from != null && from in 1 until all.size) {
                ex.responseHeaders.set("Content-Range", "bytes $from-${all.size - 1}/${all.size}")
                StubServer.send(ex, 206, all.copyOfRange(from, all.size))
            } else StubServer.send(ex, 200, all)
        }
        val packs = File(dir, "packs")
        // GET /api/dict/packs → [{id,label,bytes,unpacked,version}]; GET /api/dict/packs/<id> → its JSON
        s.route("/api/dict/packs") { ex, hit ->
            val id = hit.path.removePrefix("/api/dict/packs").trim('/')
            if (id.isNotEmpty()) {
                val f = File(packs, "$id.json")
                return@route if (f.isFile) StubServer.send(ex, 200, f.readBytes(), "application/json")
                    else StubServer.send(ex, 404, "no such pack")
            }
            val labels = Regex("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").findAll(File(packs, "index.json").readText())
                .associate { it.groupValues[1] to it.groupValues[2] }
            val rows = (packs.listFiles() ?: emptyArray()).filter { it.name.endsWith(".json") && it.name != "index.json" }
                .sortedBy { it.name }.map { f ->
                    val pid = f.name.removeSuffix(".json")
                    val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
                    "{\"id\":\"$pid\",\"label\":\"${labels[pid] ?: pid}\",\"bytes\":${f.length()},\"unpacked\":${f.length()},\"version\":\"${sha.take(12)}\"}"
                }
            StubServer.send(ex, 200, rows.joinToString(",", "[", "]"), "application/json")
        }
    }
}
