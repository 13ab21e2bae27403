/*
 * Finds the sending peer for one room code over two paths at once: a worker thread that works
 * through MQTT brokers in turn, and an optional thread that broadcasts UDP on a given LAN network.
 * Both paths send the caller's beacon JSON about every 2.5 seconds. They parse incoming JSON into
 * a P2pBridgePeer and pass each one to onPeer. start() creates a fresh running flag shared by both
 * threads. stop() clears that flag, closes the LAN socket and interrupts the worker, so a new
 * start() may follow. Broker health and probe latency go to BridgeSignalStatus under this
 * instance's own session.
 */
package com.dradebex.androidui

import android.net.Network
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * beacon is called for every message sent. connected decides whether to stay on a quiet broker. A
 * null lanNetwork skips the LAN path.
 */
internal class P2pBridgeSignaling(
    private val room: String,
    private val beacon: () -> JSONObject,
    private val connected: () -> Boolean,
    private val lanNetwork: Network?,
    private val onLog: (Int, String) -> Unit,
    private val onPeer: (P2pBridgePeer) -> Unit,
    private val lanBroadcast: InetAddress = InetAddress.getByName("255.255.255.255"),
) {
    /**
     * A var rather than a val because each start() swaps in a new flag; threads keep the one they
     * were started with.
     */
    @Volatile private var running = AtomicBoolean(false)
    @Volatile private var worker: Thread? = null
    @Volatile private var lanSocket: DatagramSocket? = null
    /**
     * Only MQTT peers update this, and it survives broker switches, so a peer heard on one broker
     * also counts for the next broker's timeout.
     */
    @Volatile private var lastPeerNanos = 0L
    private val peerLogged = AtomicBoolean(false)
    private val brokers = BridgeSignalStatus.hosts
    private val statusSession = BridgeSignalStatus.generation()
    private val topic = "dradebex/p2p/$room"
    fun start() {
        // Fails with IllegalArgumentException for a bad room code, or IllegalStateException if a
        // run is still active.
        require(P2pRoomCode.isValid(room))
        check(!this.running.get())
        // Each run has its own flag, so a worker still ending after stop() leaves a newer run alone.
        val running = AtomicBoolean(true).also { this.running = it }
        // The LAN thread starts first and captures the flag just set above.
        lanNetwork?.let(::startLan)
        worker = thread(isDaemon = true, name = "RebocapP2pSignaling") {
            while (running.get()) {
                for (broker in brokers) {
                    if (!running.get()) break
                    var client: MqttClient? = null
                    var ready = false
                    var failure: Exception? = null
                    try {
                        // Eight hex characters of a random UUID give each connection a distinct
                        // client id.
                        val clientId = "ReboAndroidReceiver_${UUID.randomUUID().toString().replace("-", "").take(8)}"
                        val probeId = UUID.randomUUID().toString()
                        // Holds 0 until the probe is sent, then the send time in nanoseconds, then
                        // -1 once the echo is measured.
                        val probeStart = AtomicLong(0L)
                        client = MqttClient(if (':' in broker) "tcp://$broker" else "tcp://$broker:1883", clientId, MemoryPersistence())
                        client.setCallback(object : MqttCallback {
                            override fun messageArrived(topic: String?, message: MqttMessage?) {
                                // Drops messages after stop, messages on other topics, retained
                                // messages and payloads over 4096 bytes before any parsing.
                                if (!running.get() || topic != this@P2pBridgeSignaling.topic ||
                                    message == null || message.isRetained || message.payload.size > 4096) return
                                val payload = String(message.payload, Charsets.UTF_8)
                                val observedProbe = try {
                                    JSONObject(payload).optString("SignalProbe")
                                } catch (_: Exception) {
                                    ""
                                }
                                // Our own probe echoed back by the broker gives the round-trip latency.
                                if (observedProbe == probeId) {
                                    // getAndSet makes only the first echo count, even if the
                                    // broker delivers it twice.
                                    val startedAt = probeStart.getAndSet(-1L)
                                    if (startedAt > 0L) {
                                        // Nanoseconds to milliseconds, so a gap of 42_000_000 ns
                                        // reports 42.
                                        val latency = (System.nanoTime() - startedAt) / 1_000_000L
                                        BridgeSignalStatus.update(statusSession, broker, true, latency)
                                    }
                                    return
                                }
                                val peer = parsePeer(payload) ?: return
                                lastPeerNanos = System.nanoTime()
                                onPeer(peer)
                            }

                            // A lost connection shows up through isConnected in the send loop,
                            // which then ends the session.
                            override fun connectionLost(cause: Throwable?) {}
                            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                        })
                        // Automatic reconnect is off, so a dropped broker is handled by moving on
                        // to the next one in the loop.
                        val options = MqttConnectOptions().apply {
                            isCleanSession = true
                            keepAliveInterval = 60
                            connectionTimeout = 10
                            isAutomaticReconnect = false
                        }
                        client.connect(options)
                        client.subscribe(topic, 0)
                        // The first status update marks the broker up without a latency; the probe
                        // echo adds one later.
                        if (running.get()) BridgeSignalStatus.update(statusSession, broker, true)
                        val sessionStart = System.nanoTime()
                        while (running.get() && client.isConnected) {
                            val payload = beacon()
                            // The CAS succeeds only while the value is 0, so the probe rides on
                            // the first beacon of each session only.
                            if (probeStart.compareAndSet(0L, System.nanoTime())) {
                                payload.put("SignalProbe", probeId)
                            }
                            val message = MqttMessage(payload.toString().toByteArray(Charsets.UTF_8)).apply {
                                qos = 0
                                isRetained = false
                            }
                            client.publish(topic, message)
                            val now = System.nanoTime()
                            val elapsed = now - sessionStart
                            // Move on to the next broker when nothing has been heard for a while.
                            if (connected() || elapsed <= 15_000_000_000L ||
                                now - lastPeerNanos <= 15_000_000_000L) {
                                // An interrupt from stop() throws here and is caught below, where
                                // the cleared flag suppresses status updates.
                                Thread.sleep(BEACON_INTERVAL_MS)
                            } else {
                                break
                            }
                        }
                        // Reached when the loop breaks, the connection drops, or the run stops.
                        ready = true
                    } catch (error: Exception) {
                        failure = error
                    } finally {
                        if (!ready && failure != null && running.get()) {
                            Log.w("RebocapP2pSignal", "MQTT signaling failed on $broker", failure)
                            BridgeSignalStatus.update(statusSession, broker, false)
                        }
                        // Every exit while running, clean or not, marks the broker down before the
                        // next broker is tried.
                        if (running.get()) BridgeSignalStatus.update(statusSession, broker, false)
                        try {
                            // Each cleanup step has its own try, so a failing disconnect still
                            // lets close() run.
                            client?.disconnectForcibly(300L, 300L)
                        } catch (_: Exception) {
                        }
                        try {
                            client?.close()
                        } catch (_: Exception) {
                        }
                    }
                }
                // Waits a second after each full pass over the brokers; an interrupt cuts the wait
                // short and the flag ends the loop.
                if (running.get()) try {
                    Thread.sleep(1_000L)
                } catch (_: InterruptedException) {
                }
            }
        }
    }

    private fun startLan(network: Network) {
        // The LAN thread keeps the flag of the run that started it.
        val running = this.running
        thread(isDaemon = true, name = "RebocapP2pLanSignaling") {
            // Created unbound so it can be tied to the network before the port is bound.
            val socket = DatagramSocket(null)
            try {
                // Published before the flag check so stop() can close it; if stop already ran,
                // finally closes it.
                lanSocket = socket
                if (!running.get()) return@thread
                network.bindSocket(socket)
                socket.broadcast = true
                // Sending and receiving share LOCAL_PORT, so this device's own broadcasts can come
                // back and are dropped by the role check in parsePeer.
                socket.bind(InetSocketAddress(LOCAL_PORT))
                onLog(R.string.bridge_log_lan_ready, LOCAL_PORT.toString())
                // The 500 ms timeout lets the loop recheck the flag and the beacon timer while no
                // packets arrive.
                socket.soTimeout = 500
                val buffer = ByteArray(4096)
                val packet = DatagramPacket(buffer, buffer.size)
                // Set one interval in the past so the first beacon goes out on the first pass.
                var lastBeacon = System.nanoTime() - BEACON_INTERVAL_MS * 1_000_000L
                while (running.get()) {
                    val now = System.nanoTime()
                    if (now - lastBeacon >= BEACON_INTERVAL_MS * 1_000_000L) {
                        val payload =
                            "$LOCAL_PREFIX${beacon()}".toByteArray(Charsets.UTF_8)
                        try {
                            socket.send(
                                DatagramPacket(payload, payload.size, lanBroadcast, LOCAL_PORT)
                            )
                        } catch (_: IOException) {
                        }
                        lastBeacon = now
                    }
                    // receive() shrinks length to the last packet, so it is restored before each
                    // call.
                    packet.length = buffer.size
                    try {
                        // Closing the socket in stop() makes this throw an IOException, which ends
                        // the thread without logging because the flag is already false.
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    if (!running.get()) break
                    // A packet that fills the whole buffer may be truncated, so it is skipped, as
                    // are senders that are not IPv4.
                    if (packet.address !is Inet4Address || packet.length >= buffer.size) continue
                    val text = String(buffer, packet.offset, packet.length, Charsets.UTF_8)
                    if (!text.startsWith(LOCAL_PREFIX)) continue
                    val peer = parsePeer(text.substring(LOCAL_PREFIX.length)) ?: continue
                    val sourceAddress = packet.address.hostAddress
                    onPeer(peer.copy(localIp = listOfNotNull(sourceAddress, peer.localIp.ifEmpty { null }).joinToString(",")))
                }
            } catch (error: IOException) {
                if (running.get()) {
                    Log.w("RebocapP2pSignal", "LAN signaling failed", error)
                    onLog(R.string.bridge_log_lan_error, error.message.orEmpty())
                }
            } finally {
                socket.close()
                // Cleared only if no other socket has replaced it.
                if (lanSocket === socket) lanSocket = null
            }
        }
    }

    /**
     * Returns null for malformed JSON, a role other than sender, another room, or, in random
     * rooms, a session id that P2pHandshake rejects. Missing fields become "" or 0.
     */
    private fun parsePeer(raw: String): P2pBridgePeer? {
        return try {
            val message = JSONObject(raw)
            val sessionId =
                message.strKey("SessionId", "session_id", "sessionId")
            // Role is compared case-insensitively, while the room code must match exactly.
            if (message.strKey("Role", "role").lowercase() != "sender" ||
                message.strKey("RoomCode", "room_code", "roomCode") != room
            ) return null
            if (P2pRoomCode.isRandom(room) && !P2pHandshake.validSession(sessionId)) return null
            P2pBridgePeer(
                message.strKey("PublicIp", "public_ip", "publicIp"),
                message.numKey("PublicPort", "public_port", "publicPort"),
                message.strKey("LocalIp", "local_ip", "localIp"),
                message.numKey("LocalPort", "local_port", "localPort"),
                message.strKey("PublicIpv6", "public_ipv6", "publicIpv6"),
                message.numKey("Ipv6Port", "ipv6_port", "ipv6Port"),
                sessionId
            ).also {
                // Logs the first accepted beacon once per instance, across both paths.
                if (peerLogged.compareAndSet(false, true)) onLog(R.string.bridge_log_beacon, "")
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun JSONObject.strKey(vararg names: String): String {
        // The first key present wins, even if a later spelling has a better value.
        names.firstOrNull { has(it) }?.let { return optString(it, "") }
        return ""
    }

    private fun JSONObject.numKey(vararg names: String): Int {
        // optInt falls back to 0 when the value cannot be read as a number.
        names.firstOrNull { has(it) }?.let { return optInt(it, 0) }
        return 0
    }

    /**
     * Returns without waiting for either thread to finish; both see the cleared flag and exit on
     * their own.
     */
    fun stop() {
        running.set(false)
        lanSocket?.close()
        worker?.interrupt()
        worker = null
    }

    private companion object {
        /**
         * Used as the beacon period on both paths and as the sleep between MQTT sends.
         */
        const val BEACON_INTERVAL_MS = 2_500L
        /**
         * Marks LAN datagrams as signaling; the JSON follows directly after it.
         */
        const val LOCAL_PREFIX = "DRADEBEX_P2P_SIGNAL|"
        /**
         * Used both as the bound local port and as the broadcast destination port.
         */
        const val LOCAL_PORT = 19802
    }
}
