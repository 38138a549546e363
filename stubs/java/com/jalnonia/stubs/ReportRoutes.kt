// Stand-in for the two report hosts (AI answer reports and crash reports), reached through
// Ai.reportUrl and the crash-report setting pointed here. Not the real hosts: it only records what
// it is sent, in ServerRoutes' store for this server.
package com.jalnonia.stubs

import org.json.JSONObject

object ReportRoutes {
    fun install(s: StubServer) {
        for (kind in listOf("ai-reports", "crash-reports")) s.route("/oros/api/$kind") { ex, hit ->
            val o = try { JSONObject(hit.body.toString(Charsets.UTF_8)) } catch (e: Exception) { null }
            if (o == null) StubServer.send(ex, 400, "bad report")
            else { ServerRoutes.store(s).record(kind, o); StubServer.send(ex, 200, "{}", "application/json") }
        }
    }
}
