/*
 * Runs a UDP receiver on its own thread: it binds a socket, broadcasts a hello every 3 s while
 * unconnected, locks onto the address of the first sender whose datagram the P2pFrameGate turns
 * into a frame, passes frames to onData and reports status, rate and totals through callbacks.
 * Loop state is local to the worker, while socket and activePeer are shared with send() and
 * stop(). send() reuses the same socket to reply on commandPort. stop() closes the socket to
 * unblock the worker, and start() may then be called again.
 */
package com.dradebex.androidui

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Listens for UDP frames on port and broadcasts a hello while no peer is connected. It then
 * accepts datagrams only from the first accepted sender's address and drops that sender after 3 s
 * without a headered frame. While receiving it reports the data rate (MB/s) and the total (MB) each
 * second.
 */
internal class ReceiverBridge(
    private val port: Int,
    private val commandPort: Int,
    private val onData: (ByteArray) -> Unit,
    private val onStatus: (BridgeStatus, String) -> Unit,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val discoveryAddress: InetAddress = InetAddress.getByName("255.255.255.255"),
    private val discoveryPort: Int = 19802,
    private val onBitrate: (Double) -> Unit = {},
    private val onStats: (Double) -> Unit = {},
) : ReceiverBridgeTransport {
    // Each start() swaps in a fresh flag; the worker keeps its own run's flag and compares
    // identity against this field on exit.
    @Volatile private var running = AtomicBoolean(false)
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var worker: Thread? = null
    // Set by the worker on the first delivered frame and read by send() as its reply target, so
    // send() fails until a sender is locked.
    @Volatile private var activePeer: InetAddress? = null

    override fun start() {
        // Throws IllegalStateException while a run is active; the worker clears its flag on exit,
        // so start() works again afterwards.
        check(!this.running.get())
        // Each run has its own flag, so a worker still ending after stop() leaves a newer run alone.
        val running = AtomicBoolean(true).also { this.running = it }
        worker = thread(name = "DradebexReceiverBridge") {
            try {
                // Created unbound so options can be set before bind, and stored at once so stop()
                // can close it even during setup.
                val next = DatagramSocket(null).also { socket = it }
                next.reuseAddress = false
                next.broadcast = true
                next.bind(InetSocketAddress(port))
                // The 1 s receive timeout keeps the loop waking to report the rate, check the peer
                // timeout and resend hellos when no data arrives.
                next.soTimeout = 1_000
                // stop() may have run during setup; the finally block then closes the socket.
                if (!running.get()) return@thread
                onStatus(BridgeStatus.WAITING, "")
                // A datagram as large as the buffer may have been truncated, so packets of 2048
                // bytes or more are dropped below.
                val buffer = ByteArray(2048)
                val frameGate = P2pFrameGate()
                var lastPacketAt = 0L
                var connected = false
                var hadPeer = false
                var nextHelloAt = 0L
                var discoveredPeer: InetSocketAddress? = null
                val hello = "DRADEBEX_PULL_HELLO|Dradebex Android|0.0.0.0|$port".toByteArray()
                var rateStart = clock()
                var rateBytes = 0L
                var totalBytes = 0L
                while (running.get()) {
                    val rateElapsed = clock() - rateStart
                    // Reports after one second or more, scaled by the real interval: 2,500,000
                    // bytes over 1,250 ms gives 2.5 / 1.25 = 2.0 MB/s. Bytes counted while
                    // unconnected are discarded at the next window.
                    if (rateElapsed >= 1_000L) {
                        if (connected) {
                            onBitrate(rateBytes / 1e6 / (rateElapsed / 1_000.0))
                            onStats(totalBytes / 1e6)
                        }
                        // Advancing by the measured interval puts the time spent in the callbacks
                        // into the next window.
                        rateStart += rateElapsed
                        rateBytes = 0L
                    }
                    // Only headered frames refresh lastPacketAt, so after 3 s without one the
                    // lock, the candidate and the gate state are cleared and any sender can be
                    // accepted again.
                    if (connected && clock() - lastPacketAt >= 3_000L) {
                        connected = false
                        activePeer = null
                        discoveredPeer = null
                        frameGate.reset()
                        onStatus(if (hadPeer) BridgeStatus.INTERRUPTED else BridgeStatus.WAITING, "")
                    }
                    // Hello timing uses System.nanoTime rather than clock; nextHelloAt starts at
                    // 0, so the first pass sends at once. Send failures are ignored and retried
                    // after 3 s.
                    val now = System.nanoTime()
                    if (!connected && now >= nextHelloAt) {
                        try { next.send(DatagramPacket(hello, hello.size, discoveryAddress, discoveryPort)) } catch (_: Exception) {}
                        nextHelloAt = now + 3_000_000_000L
                    }
                    val packet = DatagramPacket(buffer, buffer.size)
                    try { next.receive(packet) } catch (_: SocketTimeoutException) { continue }
                    // Only non-empty IPv4 datagrams that fit the buffer are handled.
                    if (packet.address !is Inet4Address || packet.length <= 0 || packet.length >= buffer.size) continue
                    val expectedPeer = activePeer
                    // Once locked, only the source address is matched, so the peer may send from
                    // any port.
                    if (expectedPeer != null && packet.address != expectedPeer) continue
                    if (expectedPeer == null) {
                        // A packet from a different sender restarts frame assembly
                        val discoveredCandidate = InetSocketAddress(packet.address, packet.port)
                        if (discoveredCandidate != discoveredPeer) {
                            frameGate.reset()
                            discoveredPeer = discoveredCandidate
                        }
                    }
                    // A null result from the gate skips delivery; the lock and the counters change
                    // only for returned frames.
                    val frame = frameGate.accept(buffer, packet.length, connected) ?: continue
                    // The first delivered frame locks the address even without a header; connected
                    // waits for a headered frame.
                    if (expectedPeer == null) activePeer = packet.address
                    onData(frame.bytes)
                    rateBytes += frame.bytes.size
                    totalBytes += frame.bytes.size
                    if (frame.hasHeader) {
                        lastPacketAt = clock()
                        if (!connected) {
                            hadPeer = true
                            connected = true
                            onStatus(BridgeStatus.RECEIVING, packet.address.hostAddress.orEmpty())
                        }
                    }
                }
            } catch (error: Exception) {
                // When stop() closes the socket, the exception arrives after the flag is cleared,
                // so it is not reported as an error.
                if (running.get()) onStatus(BridgeStatus.ERROR, error.message.orEmpty())
            } finally {
                // Only the current run clears shared state, so a worker that ends late cannot
                // close a socket opened by a later start().
                if (this.running === running) {
                    socket?.close()
                    socket = null
                    activePeer = null
                }
                running.set(false)
            }
        }
    }

    // Replies to the locked peer on commandPort; returns false when there is no socket or peer,
    // the run has stopped, bytes is empty, or the send throws.
    override fun send(bytes: ByteArray): Boolean {
        val target = socket ?: return false
        val peer = activePeer ?: return false
        if (!running.get() || bytes.isEmpty()) return false
        return try {
            target.send(DatagramPacket(bytes, bytes.size, peer, commandPort))
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun stop() {
        running.set(false)
        // Closing the socket makes a blocked receive() throw, so the worker exits without waiting
        // for its timeout.
        socket?.close()
        // Waits up to 1 s for the worker, but skips the join when called on the worker thread
        // itself, such as from a callback.
        worker?.takeIf { it !== Thread.currentThread() }?.join(1_000)
        worker = null
    }
}
