package com.jalnonia.local

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import com.jalnonia.Diag
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Looks for SMB servers on the current network and reports them as they're found.
 *
 * Two mechanisms run at once:
 *
 * - [NsdManager] asks mDNS (Bonjour) for the `_smb._tcp` service.
 * - A background thread sends NetBIOS broadcasts and then sweeps the local networks with [PortSweep].
 *
 * Results are merged by address; [onUpdate] is called whenever the list changes and when the sweep ends.
 */
class SmbDiscovery(private val context: Context, private val onUpdate: () -> Unit) {

    /**
     * The address is the key; via records which mechanism found the server first.
     */
    data class Server(val address: String, val name: String?, val via: String) {
        val display get() = name ?: address
    }

    /**
     * Replaced as a whole sorted snapshot under the byAddress lock, so readers on other threads
     * always see a complete list.
     */
    @Volatile var servers: List<Server> = emptyList()
        private set
    @Volatile var running = false
        private set

    /**
     * Guarded by its own monitor, because add() is called from the discovery thread and from NSD
     * callbacks.
     */
    private val byAddress = linkedMapOf<String, Server>()
    private val stopped = AtomicBoolean(false)
    private var nsdListener: NsdManager.DiscoveryListener? = null
    private var nsd: NsdManager? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    fun start() {
        // Reset so start() after stop() runs again. stop() only takes effect between results, not
        // during a NetBios or sweep call.
        stopped.set(false)
        running = true
        startMdns()
        thread(name = "smb-discover") {
            try {
                // At most four local networks.
                val nets = PortSweep.locals().take(4)
                if (nets.isEmpty()) Diag.crumb("sources", "discovery: no LAN address")

                // NetBIOS broadcast first, then a sweep of each local network.
                val targets = (listOf(InetAddress.getByName("255.255.255.255")) +
                        nets.mapNotNull { it.broadcast }).distinct()
                for (h in NetBios.discover(targets, 1500L)) {
                    if (stopped.get()) break
                    add(h.hostAddress, NetBios.machineName(h), via = "netbios")
                }

                for (net in nets) {
                    if (stopped.get()) break
                    for (h in PortSweep.scan(PortSweep.candidates(net.address))) {
                        if (stopped.get()) break
                        val name = NetBios.machineName(h) ?: reverseDns(h)
                        add(h.hostAddress, name, via = "sweep")
                    }
                }
            } catch (e: Exception) {
                Diag.report("sources:discover", e)
            } finally {
                // Runs on success, failure or stop, so onUpdate always fires once when the sweep
                // ends.
                running = false
                onUpdate()
            }
        }
    }

    fun stop() {
        stopped.set(true)
        running = false
        stopMdns()
    }

    fun add(address: String, name: String?, via: String) {
        synchronized(byAddress) {
            val prior = byAddress[address]
            // Never let a result without a name erase a name we already have; the first source found is kept.
            val merged = Server(address, name ?: prior?.name, prior?.via ?: via)
            // Nothing changed, so there is no new list and no onUpdate call.
            if (prior == merged) return
            byAddress[address] = merged
            // Named servers come first, then case-insensitive by display text; Locale.ROOT keeps
            // the order the same in every locale.
            servers = byAddress.values.sortedWith(
                compareBy<Server>({ it.name == null }, { it.display.lowercase(Locale.ROOT) }),
            )
        }
        // Called outside the lock, on whichever thread called add().
        onUpdate()
    }

    private fun reverseDns(h: InetAddress): String? {
        // canonicalHostName is the raw address when nothing answers; that is not a name.
        val n = h.canonicalHostName
        if (n == h.hostAddress) return null
        // For example "nas.local" becomes "nas".
        val short = n.substringBefore('.')
        // Keep only the first label; empty labels and service-style names starting with "_" are dropped.
        return short.takeIf { it.isNotEmpty() && !it.startsWith("_") }
    }

    private fun startMdns() {
        val nsdm = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsd = nsdm
        // mDNS is multicast, and Android drops multicast until a multicast lock is held.
        try {
            val mc = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            multicastLock = mc?.createMulticastLock("oros-smb-discovery")?.apply {
                // Not reference counted, so the single release() in stopMdns undoes this acquire.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Diag.report("sources:multicast", e)
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
                Diag.crumb("sources", "mdns start failed $errorCode")
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(service: NsdServiceInfo) {}

            override fun onServiceFound(service: NsdServiceInfo) {
                // Services reported after stop() are not resolved.
                if (stopped.get()) return
                nsdm.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
                        Diag.crumb("sources", "mdns resolve failed ${serviceInfo.serviceName} $errorCode")

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        @Suppress("DEPRECATION")
                        val host = serviceInfo.host ?: return
                        // IPv4 addresses only.
                        if (host !is Inet4Address || host.hostAddress == null) return
                        add(host.hostAddress!!, serviceInfo.serviceName, via = "mdns")
                    }
                })
            }
        }
        nsdListener = listener
        try {
            nsdm.discoverServices("_smb._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            Diag.report("sources:mdns", e)
        }
    }

    private fun stopMdns() {
        // Clearing the listener first makes a repeated stop() a no-op, including the lock release.
        val l = nsdListener ?: return
        nsdListener = null
        try {
            nsd?.stopServiceDiscovery(l)
        } catch (e: Exception) {
            Diag.report("sources:mdns-stop", e)
        }
        try {
            multicastLock?.release()
        } catch (e: Exception) {
            Diag.report("sources:multicast-release", e)
        }
        multicastLock = null
    }
}
