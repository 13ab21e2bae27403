/*
 * Finds OSC targets on the local network over DNS-SD. It browses two service types, resolves found
 * services one at a time, and for `_oscjson._tcp.` services fetches an HTTP JSON description on a
 * small worker pool. All mutable state is read and written only on the main looper: NSD callbacks
 * and worker results are posted to the handler first, and each one ignores itself once `closed` is
 * set. Each change is pushed through `onUpdate` with `scanning` true, and after ten seconds a
 * final list is sent with `scanning` false. A separate function reports the active network's
 * transport, VPN, proxy and local addresses.
 */
package com.dradebex.androidui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONObject

internal class OscTargetDiscovery(
    context: Context,
    private val onUpdate: (List<OscTargetResult>, scanning: Boolean, failed: Boolean) -> Unit
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two threads run the blocking HTTP queries; `close` calls `shutdownNow`, which interrupts any
     * that are still running.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val queue = ArrayDeque<Pair<String, NsdServiceInfo>>()
    /**
     * The map keeps insertion order, so the published list follows discovery order;
     * `onServiceFound` caps it at 32 entries.
     */
    private val results = linkedMapOf<String, OscTargetResult>()
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    private val localAddresses = LocalLanAddress.read(appContext).toSet()
    /**
     * One Runnable instance is reused so that `close` can remove the exact callback that `start`
     * posted.
     */
    private val finishScan = Runnable(::finish)
    private var lock: WifiManager.MulticastLock? = null
    /**
     * Only one `resolveService` call is in flight at a time; the other found services wait in
     * `queue` until a resolve callback clears this flag and calls `resolveNext`.
     */
    private var resolving = false
    private var closed = false
    private var failed = false

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        try {
            // The multicast lock lets Wi-Fi deliver the multicast traffic that mDNS needs. Because
            // it is not reference counted, the single release in `close` frees it. If it fails,
            // the scan still runs, but `failed` is reported.
            lock = (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("dradebex-osc-discovery")
                ?.apply { setReferenceCounted(false); acquire() }
        } catch (_: RuntimeException) {
            failed = true
        }
        discover("_oscjson._tcp.", OscServiceKind.QUERY)
        discover("_osc._udp.", OscServiceKind.UDP)
        // Caps the scan at ten seconds; `finish` then reports the final state and shuts everything
        // down.
        handler.postDelayed(finishScan, 10_000L)
        publish()
    }

    private fun discover(type: String, kind: OscServiceKind) {
        lateinit var listener: NsdManager.DiscoveryListener
        listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                handler.post {
                    if (closed) return@post
                    // Ignores names starting with "DradeBex-HMD-" in any case, and stops adding
                    // targets once 32 are known.
                    if (results.size >= 32 || info.serviceName.startsWith("DradeBex-HMD-", true)) return@post
                    val key = serviceKey(type, info)
                    // A repeated `onServiceFound` for the same key is dropped so that the service
                    // is neither listed nor resolved twice.
                    if (results.containsKey(key)) return@post
                    results[key] = OscTargetResult(key, info.serviceName.take(96), kind, OscServiceStatus.RESOLVING)
                    queue.add(key to info)
                    publish()
                    resolveNext()
                }
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                handler.post {
                    if (closed) return@post
                    val key = serviceKey(type, serviceInfo)
                    // A lost service is marked FAILED but left in the list and the queue; when its
                    // turn comes, `resolved` sees the non-RESOLVING status and does nothing.
                    results[key]?.let { results[key] = it.copy(status = OscServiceStatus.FAILED) }
                    publish()
                }
            }
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                handler.post {
                    if (closed) return@post
                    failed = true
                    publish()
                }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        // The listener is registered before the call so that `close` can stop it; if the call
        // throws, it is removed again and the scan is flagged as failed.
        try { listeners += listener; manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
        catch (_: RuntimeException) { listeners.remove(listener); failed = true }
    }

    private fun serviceKey(type: String, info: NsdServiceInfo): String {
        // From API 33 on, the network becomes part of the key, so one name seen on two networks
        // gives two entries; before that, a key looks like "_osc._udp.|Synth|".
        val network = if (Build.VERSION.SDK_INT >= 33) info.network?.toString().orEmpty() else ""
        return listOf(type, info.serviceName, network).joinToString("|")
    }

    private fun resolveNext() {
        if (closed || resolving || queue.isEmpty()) return
        val (key, info) = queue.removeFirst()
        resolving = true
        try {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    handler.post {
                        if (closed) return@post
                        resolving = false
                        results[key]?.let { results[key] = it.copy(status = OscServiceStatus.FAILED, errorCode = errorCode) }
                        publish(); resolveNext()
                    }
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    handler.post {
                        if (closed) return@post
                        resolving = false
                        resolved(key, info)
                        resolveNext()
                    }
                }
            })
        } catch (_: RuntimeException) {
            // A synchronous failure is handled like `onResolveFailed` without an error code, and
            // the queue moves on so one bad service does not stall the rest.
            resolving = false
            results[key]?.let { results[key] = it.copy(status = OscServiceStatus.FAILED) }
            publish(); resolveNext()
        }
    }

    @Suppress("DEPRECATION")
    private fun resolved(key: String, info: NsdServiceInfo) {
        val current = results[key] ?: return
        // Skips entries whose status changed while they waited, such as services lost before they
        // resolved.
        if (current.status != OscServiceStatus.RESOLVING) return
        // From API 34 on, the first IPv4 address among all resolved addresses is preferred,
        // falling back to `host`.
        val address = if (Build.VERSION.SDK_INT >= 34) {
            info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.host
        } else info.host
        val discoveryHost = address?.hostAddress
        // A port of 0 or one outside 1..65535 becomes null, so the entry is marked FAILED.
        val discoveryPort = info.port.takeIf { it in 1..65535 }
        if (address == null || discoveryHost == null || discoveryPort == null) {
            results[key] = current.copy(status = OscServiceStatus.FAILED)
            publish(); return
        }
        // Plain UDP services are usable straight from DNS-SD, with the resolved address as target
        // and no local identity check.
        if (current.kind == OscServiceKind.UDP) {
            val issue = OscTargetPolicy.issue(discoveryHost, "UDP", discoveryHost, localAddresses, localIdentityVerified = false)
            results[key] = current.copy(status = OscServiceStatus.ADVERTISED, discoveryHost = discoveryHost,
                discoveryPort = discoveryPort, host = discoveryHost, port = discoveryPort,
                transport = "UDP", issue = issue)
            publish(); return
        }
        results[key] = current.copy(status = OscServiceStatus.QUERYING,
            discoveryHost = discoveryHost, discoveryPort = discoveryPort)
        publish()
        // The HTTP query blocks, so it runs on the pool and its outcome is posted back to the main
        // looper.
        executor.execute {
            val response = runCatching { OscQueryHttp.query(address, discoveryPort) }
            handler.post {
                if (closed) return@post
                val latest = results[key] ?: return@post
                // Drops the answer if the entry left QUERYING in the meantime, for example because
                // the service was lost.
                if (latest.status != OscServiceStatus.QUERYING) return@post
                results[key] = response.fold({ queryResult(latest, it) },
                    { latest.copy(status = OscServiceStatus.FAILED) })
                publish()
            }
        }
    }

    private fun queryResult(current: OscTargetResult, data: JSONObject): OscTargetResult {
        val resolved = current.discoveryHost ?: return current.copy(status = OscServiceStatus.FAILED)
        val name = data.optString("NAME", "")
        // A loopback service is only trusted when it reports the same name it advertised.
        val identity = resolved.startsWith("127.") &&
            name.isNotEmpty() && name.equals(current.name, ignoreCase = true)
        // An unverified loopback service is returned with an IDENTITY issue and no target host or
        // port.
        if (resolved.startsWith("127.") && !identity) {
            return current.copy(status = OscServiceStatus.QUERY_READY, issue = OscAddressIssue.IDENTITY)
        }
        val ipValue = data.has("OSC_IP") && !data.isNull("OSC_IP")
        val portValue = data.has("OSC_PORT") && !data.isNull("OSC_PORT")
        // A present, non-null OSC_IP is used; otherwise the resolved address is.
        // `OscTargetPolicy.ipv4` replaces the value when it returns non-null.
        val host = (if (ipValue) data.optString("OSC_IP", "") else resolved)
            .let { OscTargetPolicy.ipv4(it) ?: it }
        // OSC_PORT must be a JSON number with an integral value in 1..65535: 9000.0 gives 9000,
        // while 9000.5 or the string "9000" gives -1.
        val reportedPort = data.opt("OSC_PORT").let { value ->
            val number = (value as? Number)?.toDouble() ?: return@let -1
            if (!number.isInfinite() && !number.isNaN() && number in 1.0..65535.0 && number % 1.0 == 0.0) number.toInt() else -1
        }
        // The discovery port is used only when OSC_PORT is absent or null; a present but bad value
        // stays -1 and leads to INVALID_ADDRESS.
        val port = if (portValue) reportedPort else current.discoveryPort ?: -1
        val transport = data.optString("OSC_TRANSPORT", "UDP")
        val validPort = port in 1..65535
        val issue = if (!validPort) OscAddressIssue.INVALID_ADDRESS else
            OscTargetPolicy.issue(host, transport, resolved, localAddresses, identity)
        // `fallback` is true when either OSC_IP or OSC_PORT was missing, which means some of the
        // target came from DNS-SD.
        return current.copy(status = OscServiceStatus.QUERY_READY, host = host,
            port = if (validPort) port else null, transport = transport, issue = issue,
            fallback = !ipValue || !portValue)
    }

    private fun publish() { if (!closed) onUpdate(results.values.toList(), true, failed) }
    private fun finish() {
        if (closed) return
        // The snapshot turns unfinished entries into FAILED. `onUpdate` is called directly after
        // `close` because `publish` is silent once `closed` is set.
        val final = results.values.map {
            if (it.status == OscServiceStatus.RESOLVING || it.status == OscServiceStatus.QUERYING)
                it.copy(status = OscServiceStatus.FAILED) else it
        }
        close()
        onUpdate(final, false, failed)
    }

    override fun close() {
        // Repeated calls do nothing; stop and release errors are swallowed so that the remaining
        // cleanup still runs.
        if (closed) return
        closed = true
        handler.removeCallbacks(finishScan)
        listeners.forEach { try { manager.stopServiceDiscovery(it) } catch (_: RuntimeException) { } }
        listeners.clear(); queue.clear()
        lock?.let { try { if (it.isHeld) it.release() } catch (_: RuntimeException) { } }
        lock = null
        executor.shutdownNow()
    }
}

internal fun oscNetworkStatus(context: Context): OscNetworkStatus {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return OscNetworkStatus(OscNetworkTransport.NONE, false, false, emptyList())
    return try {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // When several transports are present, Wi-Fi wins over Ethernet, and Ethernet wins over
        // cellular.
        val transport = when {
            capabilities == null -> OscNetworkTransport.NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> OscNetworkTransport.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> OscNetworkTransport.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> OscNetworkTransport.CELLULAR
            else -> OscNetworkTransport.OTHER
        }
        OscNetworkStatus(transport, capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
            manager.defaultProxy != null, LocalLanAddress.read(context))
    } catch (_: SecurityException) {
        // A missing permission is reported the same way as having no network manager: no transport
        // and no addresses.
        OscNetworkStatus(OscNetworkTransport.NONE, false, false, emptyList())
    }
}
