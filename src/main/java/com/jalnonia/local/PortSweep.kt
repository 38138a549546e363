/*
 * Locates hosts that accept TCP connections on the SMB ports. locals lists the device's IPv4
 * networks, candidates expands one address into the other addresses of its subnet, and scan probes
 * them on a pool of 32 threads. When hosts is set, locals and candidates return it directly, so no
 * real network is swept.
 */
package com.jalnonia.local

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds SMB hosts on the local networks by trying TCP connects to the SMB ports.
 *
 * [hosts] and [ports] are settings: when [hosts] is set, discovery looks only at those hosts (runs
 * and tests keep it on 127.0.0.1) instead of the device's networks.
 */
object PortSweep {
    /** One local IPv4 network: the device's address on it and its broadcast address. */
    data class Net(val address: InetAddress, val broadcast: InetAddress?, val prefix: Int = 24)

    @Volatile var hosts: List<InetAddress>? = null
    @Volatile var ports: List<Int> = listOf(445, 139)
    @Volatile var timeoutMs = 300

    /** IPv4 addresses of the interfaces that are up and not loopback. */
    fun locals(): List<Net> {
        // Only the first override host is returned, with no broadcast and the default /24 prefix.
        hosts?.let { h -> return h.take(1).map { Net(it, null) } }
        val out = ArrayList<Net>()
        for (ni in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
            if (!ni.isUp || ni.isLoopback) continue
            for (ia in ni.interfaceAddresses) {
                if (ia.address is Inet4Address) out += Net(ia.address, ia.broadcast, ia.networkPrefixLength.toInt())
            }
        }
        return out
    }

    /** The other hosts on the network of [address]: its /24, or its own prefix when that is smaller. */
    fun candidates(address: InetAddress): List<InetAddress> {
        hosts?.let { return it }
        // The prefix is clamped to 24..30. A /16 network is swept as the address's own /24, while
        // a /26 keeps its 62 hosts. An address not found among the local ones counts as /24.
        val prefix = locals().firstOrNull { it.address == address }?.prefix?.coerceIn(24, 30) ?: 24
        val b = address.address
        val base = ((b[0].toInt() and 0xff) shl 24) or ((b[1].toInt() and 0xff) shl 16) or
                ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
        val mask = -1 shl (32 - prefix)
        val net = base and mask
        val size = 1 shl (32 - prefix)
        // Offsets run from 1 to size - 2, skipping the network and broadcast addresses, and the
        // device's own address is dropped. A /24 therefore gives 253 hosts.
        return (1 until size - 1).map { net or it }.filter { it != base }.map { ip ->
            InetAddress.getByAddress(byteArrayOf((ip ushr 24).toByte(), (ip ushr 16).toByte(), (ip ushr 8).toByte(), ip.toByte()))
        }
    }

    /** Connects to every host on the SMB ports in parallel; returns the hosts that answered, in order. */
    fun scan(hosts: List<InetAddress>): List<InetAddress> {
        if (hosts.isEmpty()) return emptyList()
        val pool = Executors.newFixedThreadPool(32)
        try {
            val jobs = hosts.map { h -> pool.submit(Callable { ports.any { open(h, it) } }) }
            // Results are collected in input order, so the returned list keeps the order of hosts.
            // A job that threw or was interrupted counts as closed.
            return hosts.filterIndexed { i, _ -> runCatching { jobs[i].get() }.getOrDefault(false) }
        } finally {
            // shutdownNow interrupts any connect still running, such as when a get throws; the
            // wait is bounded at one second.
            pool.shutdownNow()
            pool.awaitTermination(1, TimeUnit.SECONDS)
        }
    }

    private fun open(h: InetAddress, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(h, port), timeoutMs); true }
    } catch (e: Exception) {
        false
    }
}
