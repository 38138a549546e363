// Stand-in: a small local HTTP server on 127.0.0.1 that plays the outside servers the app talks to
// (the app's own media server, report hosts, dictionary downloads, IPTV portal, book info). It is not
// the real server; it answers the calls the client makes from the hand-made folder stubs/server-data.
package com.jalnonia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StubServer(val dataDir: File, port: Int = 0) {
    /** One request as seen by the server, kept so a run or test can read what the app sent. */
    class Hit(val method: String, val path: String, val query: String, val body: ByteArray, val auth: String?)

    val hits = CopyOnWriteArrayList<Hit>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Handlers by path prefix; the longest matching prefix answers. */
    private val routes = LinkedHashMap<String, (HttpExchange, Hit) -> Unit>()

    fun route(prefix: String, handler: (HttpExchange, Hit) -> Unit) { routes[prefix] = handler }

    fun start(): StubServer {
        // Each area of the stand-in registers its routes here.
        DictRoutes.install(this)
        WikiRoutes.install(this)
        ServerRoutes.install(this)
        IptvRoutes.install(this)
        http.createContext("/") { ex ->
            val hit = Hit(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery ?: "",
                ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Authorization"))
            hits += hit
            try {
                val h = routes.entries.filter { hit.path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
                if (h == null) send(ex, 404, "not found") else h(ex, hit)
            } catch (e: Exception) {
                runCatching { send(ex, 500, e.toString()) }
            } finally { ex.close() }
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    companion object {
        fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/octet-stream") {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        }

        fun send(ex: HttpExchange, code: Int, text: String, type: String = "text/plain; charset=utf-8") =
            send(ex, code, text.toByteArray(), type)

        /** Serves `java -cp ... com.jalnonia.stubs.StubServer [dataDir] [port]` for the README's start. */
        @JvmStatic fun main(args: Array<String>) {
            val s = StubServer(File(args.getOrElse(0) { "stubs/server-data" }), args.getOrElse(1) { "8900" }.toInt()).start()
            println("stand-in server on ${s.url}")
        }
    }
}
