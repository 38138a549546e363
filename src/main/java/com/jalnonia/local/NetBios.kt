/*
 * Finds machines and their names with NetBIOS node-status queries over UDP. discover sends one
 * query to each address and gathers every sender that replies within a time window. machineName
 * asks a single host and reads the first fitting name from its reply. Both build the same packet
 * through query, and both read the port and target overrides on every call.
 */
package com.jalnonia.local

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * NetBIOS name service (UDP 137): node-status queries for "*", broadcast to find machines and
 * sent to one host to learn its name.
 *
 * [port] and [targets] are settings: runs and tests point them at 127.0.0.1 so nothing is broadcast
 * on a real network.
 */
object NetBios {
    @Volatile var port = 137
    @Volatile var targets: List<InetAddress>? = null

    /** Sends a node-status query to each target and returns the distinct responders until the timeout. */
    fun discover(targets: List<InetAddress>, timeoutMs: Long): List<InetAddress> {
        // Keeps the order of first replies and drops repeated replies from the same address.
        val found = LinkedHashSet<InetAddress>()
        DatagramSocket().use { s ->
            s.broadcast = true
            val q = query()
            // When targets is set it replaces the caller's list. A failed send to one address is
            // skipped so the others still go out.
            for (t in this.targets ?: targets) runCatching { s.send(DatagramPacket(q, q.size, t, port)) }
            val end = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(1024)
            while (true) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                // The receive timeout shrinks to the time left, so the loop ends at the deadline
                // however many replies arrive. For example, 2000 ms with a reply at 1500 ms leaves
                // 500 ms for the next receive.
                s.soTimeout = left.toInt().coerceAtLeast(1)
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (e: SocketTimeoutException) { break }
                found += p.address
            }
        }
        return found.toList()
    }

    /** The host's first unique name with suffix 0x20 or 0x00, or null when it does not answer. */
    fun machineName(host: InetAddress): String? = try {
        DatagramSocket().use { s ->
            s.soTimeout = 500
            val q = query()
            s.send(DatagramPacket(q, q.size, host, port))
            val buf = ByteArray(1024)
            val p = DatagramPacket(buf, buf.size)
            s.receive(p)
            parseName(buf, p.length)
        }
    } catch (e: Exception) {
        null
    }

    /** An NBSTAT query for the wildcard name "*". */
    private fun query(): ByteArray {
        val b = ByteBuffer.allocate(50)
        // The 12-byte header: a random transaction id, zero flags, one question, then zero answer,
        // authority and additional counts.
        b.putShort(Random.nextInt(0x10000).toShort()).putShort(0).putShort(1).putShort(0).putShort(0).putShort(0)
        b.put(32)
        val name = ByteArray(16).also { it[0] = '*'.code.toByte() }
        // Each of the 16 name bytes splits into two nibbles, each added to 'A'. '*' (0x2A) becomes
        // "CK" and each zero byte "AA", giving the 32 characters after the length byte.
        for (c in name) {
            val v = c.toInt() and 0xff
            b.put(('A'.code + (v shr 4)).toByte()).put(('A'.code + (v and 0xf)).toByte())
        }
        // Terminating zero, then type 0x21 and class 1. 12 + 1 + 32 + 1 + 2 + 2 = 50 bytes, the
        // size of the buffer.
        b.put(0).putShort(0x21).putShort(1)
        return b.array()
    }

    private fun parseName(buf: ByteArray, len: Int): String? {
        // Header (12), the encoded question name (34), type, class, TTL, rdlength, then the count.
        var i = 12 + 34 + 2 + 2 + 4 + 2
        if (len <= i) return null
        val n = buf[i].toInt() and 0xff
        i++
        for (k in 0 until n) {
            // Each entry is 18 bytes: 15 name characters, the suffix byte, then two flag bytes
            // whose top bit marks a group name. An entry cut short by the packet length ends the
            // scan.
            if (i + 18 > len) break
            val suffix = buf[i + 15].toInt() and 0xff
            val group = buf[i + 16].toInt() and 0x80 != 0
            if (!group && (suffix == 0x20 || suffix == 0x00)) return String(buf, i, 15, Charsets.US_ASCII).trim()
            i += 18
        }
        return null
    }
}
