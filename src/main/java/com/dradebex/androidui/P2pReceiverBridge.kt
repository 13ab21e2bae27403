/*
 * Receives frames from a sender in another network by room code over one UDP socket owned by a
 * worker thread. start() creates the socket, probes STUN for a public endpoint, then starts
 * signalling, which publishes beacon() and calls peerSeen for each sender beacon. peerSeen records
 * the sender session, its ready time and its candidate addresses in shared volatile fields. The
 * receive loop reads those fields to send SYNs, adopts a candidate that completes the SYN/ACK
 * exchange as activePeer, keeps it alive with pings and keepalives, and passes frames to onData.
 * send() writes commands to activePeer, and stop() closes the socket to end the loop.
 */
package com.dradebex.androidui

import android.net.Network
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Receiver bridge across networks by room code. It learns its public endpoint by STUN, finds the
 * room's sender through P2pBridgeSignaling, punches a UDP path to the sender's candidates with the
 * P2pHandshake SYN/ACK, then takes its receiver frames like ReceiverBridge does on the LAN. A second
 * sender session in the room is a CONFLICT until one of them leaves.
 */
internal class P2pReceiverBridge(
    private val room: String,
    private val stunServers: List<InetSocketAddress>,
    private val lanNetwork: Network?,
    private val lanBroadcast: InetAddress,
    private val onData: (ByteArray) -> Unit,
    private val onStatus: (BridgeStatus, String) -> Unit,
    private val onLog: (Int, String) -> Unit,
    private val onBitrate: (Double) -> Unit,
    private val onStats: (Double) -> Unit,
    private val onLatency: (Double) -> Unit,
) : ReceiverBridgeTransport {
    /**
     * Replaced on each start(); the worker keeps its own reference, and cleanup checks whether
     * this field is still that same object.
     */
    @Volatile private var running = AtomicBoolean(false)
    /**
     * This side's session id without dashes, sent in the beacon and in every SYN and ACK.
     */
    private val session = UUID.randomUUID().toString().replace("-", "")
    private val tracker = P2pPeerTracker()
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var worker: Thread? = null
    @Volatile private var signaling: P2pBridgeSignaling? = null
    @Volatile private var publicAddress: InetSocketAddress? = null
    @Volatile private var peerSession: String? = null
    @Volatile private var candidates: List<InetSocketAddress> = emptyList()
    @Volatile private var readyAt = 0L
    @Volatile private var conflict = false
    @Volatile private var activePeer: InetSocketAddress? = null
    @Volatile private var receiving = false

    override fun start() {
        // A second start() while a run is still marked running throws.
        check(!this.running.get())
        // Each run has its own flag, so a worker still ending after stop() leaves a newer run alone.
        val running = AtomicBoolean(true).also { this.running = it }
        worker = thread(name = "DradebexP2pBridge") {
            try {
                val next = DatagramSocket(0).also { socket = it }
                // stop() may have run while the socket was being created; the finally block then
                // closes it.
                if (!running.get()) return@thread
                publicAddress = P2pStun.probe(next, stunServers)
                // A failed probe is only logged; the run goes on with local and IPv6 candidates,
                // and the beacon sends an empty public IP and port 0.
                if (publicAddress == null && stunServers.isNotEmpty()) onLog(R.string.bridge_log_signal_error, "STUN")
                signaling = P2pBridgeSignaling(room, ::beacon, { receiving }, lanNetwork, onLog, ::peerSeen, lanBroadcast)
                    .also { it.start() }
                receive(next, running)
            } catch (error: Exception) {
                if (running.get()) {
                    onLog(R.string.bridge_log_signal_error, error.message.orEmpty())
                    onStatus(BridgeStatus.ERROR, error.message.orEmpty())
                }
            } finally {
                // Cleanup of the shared socket and signalling is skipped when a newer start() has
                // already replaced the flag.
                if (this.running === running) {
                    signaling?.stop()
                    socket?.close()
                    socket = null
                    activePeer = null
                }
                running.set(false)
            }
        }
    }

    /**
     * Built fresh on each call, so it reflects the current STUN result, interfaces and socket
     * port.
     */
    private fun beacon(): JSONObject = JSONObject()
        .put("Role", "receiver")
        .put("RoomCode", room)
        .put("SessionId", session)
        .put("PublicIp", publicAddress?.address?.hostAddress.orEmpty())
        .put("PublicPort", publicAddress?.port ?: 0)
        .put("LocalIp", localAddresses().joinToString(","))
        .put("LocalPort", socket?.localPort ?: 0)

    /**
     * Addresses of every interface that LocalLanAddress.usableIpv4 accepts; any failure while
     * listing interfaces gives an empty list.
     */
    private fun localAddresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .mapNotNull(LocalLanAddress::usableIpv4)
    }.getOrDefault(emptyList())

    /** Called from the signalling threads for every sender beacon of the room. */
    private fun peerSeen(peer: P2pBridgePeer) {
        if (!P2pHandshake.validSession(peer.sessionId)) return
        // The tracker is synchronized because several signalling threads may report beacons at
        // once.
        val result = synchronized(tracker) { tracker.observe(peer.sessionId, SystemClock.elapsedRealtime()) }
        // Any result other than Single sets conflict and keeps the previous candidates; the
        // receive loop then stops SYNs and drops DATA.
        if (result !is P2pPeerTracker.Result.Single) {
            conflict = true
            return
        }
        conflict = false
        // A new sender session clears the adopted peer so the handshake starts again.
        if (peerSession != result.session) activePeer = null
        peerSession = result.session
        readyAt = result.readyAt
        // Each comma-separated local IP is paired with localPort, followed by the public and IPv6
        // endpoints; blank hosts, ports outside 1..65535 and names that fail to resolve are
        // dropped, and duplicates are removed. Two local IPs plus a public endpoint and an empty
        // IPv6 field give three candidates.
        candidates = (peer.localIp.split(',').map { it to peer.localPort } +
            listOf(peer.publicIp to peer.publicPort, peer.ipv6 to peer.ipv6Port))
            .filter { (host, port) -> host.isNotBlank() && port in 1..65535 }
            .mapNotNull { (host, port) -> runCatching { InetSocketAddress(InetAddress.getByName(host.trim()), port) }.getOrNull() }
            .distinct()
    }

    private fun sendText(socket: DatagramSocket, text: String, target: InetSocketAddress) {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        // Send failures are ignored; the timers simply try again.
        runCatching { socket.send(DatagramPacket(bytes, bytes.size, target)) }
    }

    private fun receive(socket: DatagramSocket, running: AtomicBoolean) {
        // The 200 ms timeout wakes the loop regularly so the status, rate and send timers run even
        // when nothing arrives.
        socket.soTimeout = 200
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        val gate = P2pFrameGate()
        var reported: BridgeStatus? = null
        var hadPeer = false
        var lastData = 0L
        var nextSyn = 0L
        var nextPing = 0L
        var nextKeepalive = 0L
        var nonce = 0L
        var rateStart = SystemClock.elapsedRealtime()
        var rateBytes = 0L
        var totalBytes = 0L
        while (running.get()) {
            val now = SystemClock.elapsedRealtime()
            // Three seconds without a frame carrying a header, or a conflict, ends reception and
            // forgets the peer, so SYNs resume.
            if (receiving && (conflict || now - lastData >= 3_000L)) {
                receiving = false
                activePeer = null
                gate.reset()
            }
            // Conflict takes priority, then receiving; a lost peer after earlier data shows
            // INTERRUPTED, and a peer never seen shows WAITING.
            val status = when {
                conflict -> BridgeStatus.CONFLICT
                receiving -> BridgeStatus.RECEIVING
                hadPeer -> BridgeStatus.INTERRUPTED
                else -> BridgeStatus.WAITING
            }
            // Status is reported only when it changes, with the peer's host only while receiving.
            if (status != reported) {
                reported = status
                onStatus(status, if (receiving) activePeer?.address?.hostAddress.orEmpty() else "")
            }
            if (now - rateStart >= 1_000L) {
                if (receiving) {
                    // Bytes over elapsed seconds, in millions of bytes: 250000 bytes in 1000 ms
                    // gives 0.25; outside reception the window still restarts without a report.
                    onBitrate(rateBytes / 1e6 / ((now - rateStart) / 1_000.0))
                    onStats(totalBytes / 1e6)
                }
                rateStart = now
                rateBytes = 0L
            }
            val remote = peerSession
            val peer = activePeer
            // While no peer is adopted, a SYN goes to every candidate every 500 ms once the
            // tracker's ready time has passed; nonce grows with each packet.
            if (peer == null && remote != null && !conflict && now >= readyAt && now >= nextSyn) {
                val syn = P2pHandshake.packet(SYN, session, remote, nonce++)
                candidates.forEach { sendText(socket, syn, it) }
                nextSyn = now + 500L
            }
            if (peer != null && now >= nextPing) {
                sendText(socket, "REBOPING:${System.nanoTime()}", peer)
                nextPing = now + 1_500L
            }
            if (peer != null && now >= nextKeepalive) {
                sendText(socket, "DRADEBEX_KEEPALIVE", peer)
                nextKeepalive = now + 1_000L
            }
            // receive() shrinks the packet length to the last datagram, so it is restored to the
            // full buffer before each call.
            packet.length = buffer.size
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            }
            val length = packet.length
            // A datagram that fills the whole 2048-byte buffer may have been cut short, so it is
            // dropped.
            if (length <= 0 || length >= buffer.size) continue
            val sender = InetSocketAddress(packet.address, packet.port)
            // The text is built only when a handshake packet needs it.
            val text = { String(buffer, 0, length, Charsets.US_ASCII) }
            when (P2pBridgeProtocol.classify(buffer, length)) {
                P2pBridgeProtocol.PacketType.SYN, P2pBridgeProtocol.PacketType.ACK -> {
                    // Handshake packets count only from a known candidate address and must name
                    // the expected sender session and this session.
                    if (remote == null || !P2pBridgeProtocol.isExpectedPeer(sender, candidates)) continue
                    val syn = P2pHandshake.matches(text(), SYN, remote, session)
                    if (!syn && !P2pHandshake.matches(text(), ACK, remote, session)) continue
                    // A SYN is answered with an ACK, and either kind adopts the sender; the frame
                    // gate is reset whenever the adopted address changes.
                    if (syn) sendText(socket, P2pHandshake.packet(ACK, session, remote, nonce++), sender)
                    if (activePeer != sender) gate.reset()
                    activePeer = sender
                }
                P2pBridgeProtocol.PacketType.PING -> if (sender == peer) {
                    P2pBridgeProtocol.replyToPing(buffer, length)?.let { runCatching { socket.send(DatagramPacket(it, it.size, sender)) } }
                }
                P2pBridgeProtocol.PacketType.PONG -> if (sender == peer) {
                    // The pong carries the nanoTime from our REBOPING; round trips outside 0..5000
                    // ms are ignored.
                    P2pBridgeProtocol.pongTimestamp(buffer, length)?.let { sent ->
                        val ms = (System.nanoTime() - sent) / 1_000_000.0
                        if (ms in 0.0..5_000.0) onLatency(ms)
                    }
                }
                P2pBridgeProtocol.PacketType.KEEPALIVE -> Unit
                P2pBridgeProtocol.PacketType.DATA -> {
                    if (sender != peer || conflict) continue
                    // Frames that pass the gate are delivered, but only those with a header
                    // refresh the three-second timer and switch to receiving.
                    val frame = gate.accept(buffer, length, receiving) ?: continue
                    onData(frame.bytes)
                    rateBytes += frame.bytes.size
                    totalBytes += frame.bytes.size
                    if (frame.hasHeader) {
                        lastData = now
                        hadPeer = true
                        receiving = true
                    }
                }
            }
        }
    }

    /**
     * Returns false without a socket, an adopted peer, a running run or any bytes; otherwise it
     * reports whether the send threw.
     */
    override fun send(bytes: ByteArray): Boolean {
        val target = socket ?: return false
        val peer = activePeer ?: return false
        if (!running.get() || bytes.isEmpty()) return false
        val packet = P2pBridgeProtocol.command(bytes)
        return runCatching { target.send(DatagramPacket(packet, packet.size, peer)) }.isSuccess
    }

    override fun stop() {
        running.set(false)
        signaling?.stop()
        // Closing the socket unblocks the worker's receive so its loop can see the cleared flag.
        socket?.close()
        // Waits at most one second and skips the join when called on the worker thread itself.
        worker?.takeIf { it !== Thread.currentThread() }?.join(1_000)
        worker = null
    }

    private companion object {
        /**
         * Markers passed to P2pHandshake to build and match the two handshake packet kinds.
         */
        const val SYN = "DRADEBEX_PUNCH_SYN"
        const val ACK = "DRADEBEX_PUNCH_ACK"
    }
}
