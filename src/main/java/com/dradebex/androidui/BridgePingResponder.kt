/*
 * Measures round-trip latency to a bridge host over UDP and also answers that host's own probes,
 * all on one worker thread per start(). The worker binds the port, then loops: send a timestamped
 * PING every 1.5 s to target(), wait up to 250 ms for a datagram, match PONGs to the outstanding
 * probe and reply to incoming PINGs. Results reach onLatency, with -1.0 meaning unknown, and
 * failures reach onError, both on the worker thread. stop() clears the current run's flag and
 * closes the shared socket so a blocked receive ends.
 */
package com.dradebex.androidui

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class BridgePingResponder(
    private val port: Int = 19802,
    private val replyPort: Int = port,
    private val target: () -> InetAddress? = { null },
    private val onLatency: (Double) -> Unit = {},
    private val onError: (String) -> Unit,
) {
    @Volatile private var running = AtomicBoolean(false)
    // Written by the worker and closed by stop() from another thread, which makes a blocked
    // receive() throw.
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var worker: Thread? = null

    fun start() {
        if (this.running.get()) return
        // Each run has its own flag, so a worker still ending after stop() leaves a newer run alone.
        val running = AtomicBoolean(true).also { this.running = it }
        worker = thread(name = "DradebexBridgePing") {
            try {
                // Published before bind so that a stop() during binding can already close it.
                val datagramSocket = DatagramSocket(null).also { socket = it }
                datagramSocket.reuseAddress = false
                datagramSocket.bind(InetSocketAddress(port))
                // The timeout makes receive() return at least every 250 ms, so the flag, the
                // target and both timers are rechecked that often.
                datagramSocket.soTimeout = 250
                // stop() may already have been called while the socket was being bound.
                if (!running.get()) return@thread
                val receiveBuffer = ByteArray(256)
                var lastHost: InetAddress? = null
                var lastSent = 0L
                var pending = 0L
                var lastPong = 0L
                while (running.get()) {
                    val host = target()
                    val now = System.nanoTime()
                    // A changed or cleared target drops the pending probe and timers and reports
                    // unknown latency; with a null target no probes go out, but PINGs are still
                    // answered.
                    if (lastHost != host) {
                        lastHost = host
                        lastSent = 0L
                        pending = 0L
                        lastPong = 0L
                        onLatency(-1.0)
                    }
                    // Send a probe at most every 1.5 s.
                    if (host != null && (lastSent == 0L || now - lastSent >= 1_500_000_000L)) {
                        val payload = "DRADEBEX_PING|$now".toByteArray(Charsets.US_ASCII)
                        // The token is the send time in nanoseconds and a PONG must echo it
                        // exactly; a failed send leaves nothing pending, yet lastSent still
                        // advances, so the retry waits the full 1.5 s.
                        try {
                            datagramSocket.send(DatagramPacket(payload, payload.size, host, replyPort))
                            pending = now
                        } catch (_: IOException) {
                            pending = 0L
                        }
                        lastSent = now
                    }
                    // Report no latency once 5 s pass without a matching PONG.
                    if (lastPong != 0L && now - lastPong >= 5_000_000_000L) {
                        // Clearing lastPong stops this from firing again until a new PONG matches.
                        onLatency(-1.0)
                        lastPong = 0L
                    }
                    val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)
                    try {
                        datagramSocket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // Only IPv4 senders count, and a datagram filling all 256 bytes is dropped
                    // because it may be cut short.
                    if (packet.address !is Inet4Address || packet.length >= receiveBuffer.size) continue
                    val message = String(
                        packet.data,
                        packet.offset,
                        packet.length,
                        Charsets.US_ASCII,
                    )
                    if (message.startsWith("DRADEBEX_PONG|")) {
                        val parts = message.split('|')
                        val parsed = parts.getOrNull(1)?.toLongOrNull()
                        // Counts only if the PONG comes from the current target and echoes the
                        // newest probe's token.
                        if (host != null && packet.address == host &&
                            parsed == pending
                        ) {
                            // Example: a PONG arriving 12,500,000 ns after the probe gives 12.5
                            // ms; a value outside 0 to 5000 ms is dropped and the probe stays
                            // pending.
                            val elapsed = (System.nanoTime() - pending) / 1_000_000.0
                            if (elapsed in 0.0..5_000.0) {
                                lastPong = System.nanoTime()
                                onLatency(elapsed)
                                pending = 0L
                            }
                        }
                        continue
                    }
                    // Answer well-formed PINGs (digits only, at most 20 chars)
                    // to their sender; the PONG carries -1.0 since no RTT is
                    // known for that direction here.
                    if (!message.startsWith("DRADEBEX_PING|")) continue
                    val token = message.substringAfter('|')
                    if (token.isEmpty() || token.length > 20 ||
                        !token.all { it in '0'..'9' }
                    ) continue
                    // The reply goes to the sender's address but at replyPort, not the port the
                    // PING came from.
                    val reply = "DRADEBEX_PONG|$token|-1.0".toByteArray(Charsets.US_ASCII)
                    try {
                        datagramSocket.send(
                            DatagramPacket(
                                reply,
                                reply.size,
                                packet.address,
                                replyPort,
                            ),
                        )
                    } catch (_: IOException) {
                    }
                }
            } catch (error: Exception) {
                // A socket closed by stop() also throws here, but the flag is already false, so
                // shutdown is not reported.
                if (running.get()) onError(error.message.orEmpty())
            } finally {
                // Only the still-current run clears the shared socket, so a late worker cannot
                // close one a newer start() opened.
                if (this.running === running) {
                    socket?.close()
                    socket = null
                }
                running.set(false)
                onLatency(-1.0)
            }
        }
    }

    fun stop() {
        running.set(false)
        socket?.close()
        // Joining is skipped when stop() runs on the worker itself, for example from onLatency,
        // since a thread cannot wait for itself.
        worker?.let { current -> if (current !== Thread.currentThread()) current.join(1_000) }
        worker = null
    }
}
