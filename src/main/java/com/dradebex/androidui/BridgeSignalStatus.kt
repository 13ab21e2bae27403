/*
 * Holds the connection status of each signal broker for the current session as an observable list.
 * reset() starts a new session with fresh entries and a higher generation; callers read
 * generation() then, and update() drops any report carrying an older one.
 */
package com.dradebex.androidui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object BridgeSignalStatus {
    val DEFAULT_HOSTS = listOf("broker-cn.emqx.io", "broker.emqx.io", "broker.hivemq.com")

    /** The signal brokers of the current session, host or host:port; set by reset. */
    @Volatile
    var hosts = DEFAULT_HOSTS
        private set

    private val _servers = MutableStateFlow(
        hosts.map { host -> SignalServerStatus(host) },
    )
    val servers: StateFlow<List<SignalServerStatus>> = _servers

    // Session counter: updates carrying an older generation are ignored.
    private var generation = 0L

    @Synchronized
    fun reset(hosts: List<String> = this.hosts) {
        generation++
        this.hosts = hosts
        _servers.value = hosts.map { host ->
            SignalServerStatus(host)
        }
    }

    @Synchronized
    fun generation(): Long = generation

    @Synchronized
    fun update(session: Long, host: String, connected: Boolean, latencyMs: Long? = null) {
        if (session != generation) return
        // Matching is by exact host string; an unknown host changes nothing, and a null latency
        // keeps the last value.
        _servers.value = _servers.value.map { server ->
            if (server.host != host) server
            else server.copy(
                connected = connected,
                latencyMs = latencyMs ?: server.latencyMs,
            )
        }
    }
}
