package com.dradebex.androidui

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The receiver bridge from the app's start, with LAN and P2P senders on this machine (loopback only). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h720dp-land")
class BridgeTest {
    private lateinit var activity: MainActivity
    /**
     * Nullable so that stop skips destroy in tests that never start the service, such as the ping
     * responder and restart tests.
     */
    private var service: ServiceController<UsbCaptureService>? = null
    /**
     * Each entry closes something a test opened. stop runs them newest first, each inside
     * runCatching, so one failing close doesn't skip the rest.
     */
    private val cleanup = ArrayList<() -> Unit>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * A getter, so every poll reads the service's current bridge state rather than a value
     * captured when the test began.
     */
    private val state get() = UsbCaptureService.mutableBridgeState.value

    @Before
    fun reset() {
        // Clears the shared state so a status left by an earlier test, such as RECEIVING, can't
        // satisfy a poll in this one. Clearing the nodes makes tracker counts like "3/15" start
        // from zero.
        UsbCaptureService.mutableBridgeState.value = BridgeState()
        NativeEngine.clearNodes()
    }

    @After
    fun stop() {
        service?.destroy()
        cleanup.reversed().forEach { runCatching(it) }
        // Restores the default hosts, because the restart test empties the list.
        BridgeSignalStatus.reset(BridgeSignalStatus.DEFAULT_HOSTS)
        UiSettingsStore(RuntimeEnvironment.getApplication()).putBoolean(UiSettingsStore.KEY_BRIDGE_ENABLED, false)
    }

    /**
     * Binds an ephemeral port and releases it at once. The port is only likely to be free when it
     * is used later, since another socket may take it in between.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    // The bridge on, its addresses pointed at this machine, then the app's start.
    private fun start(p2p: Boolean, vararg settings: Pair<String, Any>) {
        // Written before launch, because the app reads these settings when it starts.
        val store = UiSettingsStore(RuntimeEnvironment.getApplication())
        store.putBoolean(UiSettingsStore.KEY_BRIDGE_ENABLED, true)
        store.putBoolean(UiSettingsStore.KEY_BRIDGE_P2P, p2p)
        store.putString("capture.bridge.discovery_address", "127.0.0.1")
        store.putInt("capture.bridge.ping_port", freePort())
        // Int values are stored as ints. Any other value is cast to String, so passing another
        // type throws ClassCastException.
        for ((key, value) in settings) if (value is Int) store.putInt(key, value) else store.putString(key, value as String)
        activity = Screen.launch()
        service = Screen.startService()
    }

    /**
     * Joins one encoded frame per tracker id into a single datagram, with the same field values
     * for every frame. For example, listOf(0, 1, 7) gives three frames back to back, and an empty
     * list gives an empty array.
     */
    private fun frames(trackers: List<Int>) = trackers.fold(ByteArray(0)) { bytes, id ->
        bytes + NativeEngine.encodeNodeFrame(id, floatArrayOf(1f, 0f, 0f, 0f), 90, 97, 10, 45, false, ByteArray(16))
    }

    /**
     * Decodes only the received length. A null packet (a timeout) gives "", so the prefix checks
     * in the senders simply fail.
     */
    private fun text(packet: DatagramPacket?) = packet?.let { String(it.data, 0, it.length, Charsets.US_ASCII) }.orEmpty()

    private fun send(socket: DatagramSocket, text: String, to: InetSocketAddress) = send(socket, text.toByteArray(), to)

    /**
     * Send failures are swallowed, so a socket closed during teardown doesn't throw on the loop
     * thread.
     */
    private fun send(socket: DatagramSocket, bytes: ByteArray, to: InetSocketAddress) =
        runCatching { socket.send(DatagramPacket(bytes, bytes.size, to)) }

    // Calls step every 20 ms with the datagram received meanwhile (or null); returns what stops it.
    private fun loop(socket: DatagramSocket, step: (DatagramPacket?, String) -> Unit): () -> Unit {
        // The short timeout turns each receive into a tick, so step runs at least every 20 ms even
        // when nothing arrives.
        socket.soTimeout = 20
        val worker = thread(isDaemon = true) {
            while (!socket.isClosed) {
                // A timeout yields null. Any other exception, such as the one receive throws once
                // the socket is closed, ends the loop.
                val packet = try { DatagramPacket(ByteArray(2048), 2048).also(socket::receive) } catch (_: SocketTimeoutException) { null } catch (_: Exception) { break }
                step(packet, text(packet))
            }
        }
        // Closing the socket unblocks receive. join waits at most one second for the thread.
        return { socket.close(); worker.join(1_000) }
    }

    // The PC side of LAN pull mode: takes the hello, sends frames to the port it names and answers pings.
    private fun lanSender(socket: DatagramSocket, trackers: List<Int>): () -> Unit {
        var target: InetSocketAddress? = null
        return loop(socket) { packet, message ->
            if (message.startsWith("DRADEBEX_PULL_HELLO|")) target = InetSocketAddress(packet!!.address, message.substringAfterLast('|').toInt())
            // Echoes everything after the first '|' and appends "|0", replying to the ping's
            // source.
            if (message.startsWith("DRADEBEX_PING|")) send(socket, "DRADEBEX_PONG|${message.substringAfter('|')}|0", packet!!.socketAddress as InetSocketAddress)
            // Once a hello has arrived, frames go out on every tick, timeouts included.
            target?.let { send(socket, frames(trackers), it) }
        }
    }

    @Test
    fun lanSenderAnsweringTheHelloFeedsTheTrackersWithBitrateAndLatency() {
        // Not added to cleanup: the stop function returned by lanSender closes it.
        val hello = DatagramSocket(0, loopback)
        // The 5 s timeout bounds the command receive below.
        val commands = DatagramSocket(0, loopback).apply { soTimeout = 5_000 }
        cleanup += commands::close
        start(false, UiSettingsStore.KEY_BRIDGE_PORT to freePort(), UiSettingsStore.KEY_BRIDGE_COMMAND_PORT to commands.localPort,
            "capture.bridge.discovery_port" to hello.localPort)
        cleanup += lanSender(hello, listOf(0, 1, 7))
        // "3/15" matches the three tracker ids sent. Latency and MB sent must both have been
        // measured.
        assertTrue(Screen.texts(activity).toString(), Screen.runUntil(8_000) {
            Screen.texts(activity).containsAll(listOf("3/15", "Bridge connected")) && state.latencyMs >= 0.0 && state.sentMb > 0.0
        })
        // The engine writes to the receiver through the bridge, at the sender's command port.
        assertEquals(0xAE, DatagramPacket(ByteArray(2048), 2048).also(commands::receive).data[0].toInt() and 0xFF)
        Screen.click(activity, "Settings")
        Screen.click(activity, "Bridge")
        val texts = Screen.texts(activity)
        // Requires the address, whole milliseconds and a decimal MB/s figure in one status line.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("Bridge receiving · 127\\.0\\.0\\.1 · \\d+ ms · \\d+\\.\\d+ MB/s")) })
        assertTrue(texts.toString(), texts.any { it.endsWith("Peer: 127.0.0.1") } && "Local time" in texts)
    }

    @Test
    fun silentSenderInterruptsTheBridgeAndItsTrackersGoOffline() {
        val hello = DatagramSocket(0, loopback)
        start(false, UiSettingsStore.KEY_BRIDGE_PORT to freePort(), "capture.bridge.discovery_port" to hello.localPort)
        val sender = lanSender(hello, listOf(2))
        assertTrue(Screen.runUntil(8_000) { "1/15" in Screen.texts(activity) })
        // Closes the sender's socket, so frames and ping replies stop.
        sender()
        assertTrue(Screen.runUntil(6_000) { state.status == BridgeStatus.INTERRUPTED && "0/15" in Screen.texts(activity) })
        // The command sink is cleared along with the interrupted bridge.
        assertNull(NativeEngine.commandSink)
    }

    @Test
    fun busyBridgePortShowsTheErrorAndStopsTheBridge() {
        // Holding the port makes the bridge's bind fail.
        val busy = DatagramSocket(0)
        cleanup += busy::close
        start(false, UiSettingsStore.KEY_BRIDGE_PORT to busy.localPort, "capture.bridge.discovery_port" to freePort())
        assertTrue(Screen.runUntil(3_000) { state.status == BridgeStatus.ERROR && state.detail.isNotEmpty() })
        // instance!! relies on the service running after start.
        assertNull(UsbCaptureService.instance!!.receiverBridge)
        assertTrue(BridgeLog.entries.value.any { it.message == R.string.bridge_log_failure && it.warning })
    }

    @Test
    fun pingResponderAnswersWellFormedPingsAtTheReplyPort() {
        // The 100 ms timeout keeps each attempt short, so 20 rounds take about two seconds.
        val peer = DatagramSocket(0, loopback).apply { soTimeout = 100 }
        val pinger = DatagramSocket(0, loopback)
        val port = freePort()
        val responder = BridgePingResponder(port = port, replyPort = peer.localPort, onError = {}).apply { start() }
        cleanup += { responder.stop(); peer.close(); pinger.close() }
        // Repeated until the responder has bound: the reply goes to the reply port, not the source port, and a
        // malformed ping gets none.
        val reply = DatagramPacket(ByteArray(256), 256)
        // Stops at the first round that gets a reply. Each round sends the malformed "x1" before
        // "123". A reply to "x1" would therefore be read first and fail the equality below.
        assertTrue((1..20).any {
            listOf("x1", "123").forEach { send(pinger, "DRADEBEX_PING|$it", InetSocketAddress(loopback, port)) }
            runCatching { peer.receive(reply) }.isSuccess
        })
        assertEquals("DRADEBEX_PONG|123|-1.0", text(reply))
    }

    @Test
    fun bridgesAndPingResponderRestartedFromTheirOwnCallbacksKeepRunning() {
        val port = freePort()
        val statuses = CopyOnWriteArrayList<BridgeStatus>()
        val receiving = CountDownLatch(1)
        lateinit var bridge: ReceiverBridge
        // The first status stops and restarts the bridge from inside the callback. RECEIVING
        // releases the latch.
        bridge = ReceiverBridge(port, freePort(), onData = {}, onStatus = { status, _ ->
            statuses += status
            if (statuses.size == 1) { bridge.stop(); bridge.start() }
            if (status == BridgeStatus.RECEIVING) receiving.countDown()
        }, discoveryAddress = loopback, discoveryPort = freePort())
        cleanup += bridge::stop
        bridge.start()
        val sender = DatagramSocket(0, loopback)
        cleanup += sender::close
        // Keeps sending a short datagram at the bridge port until RECEIVING is reported, waiting
        // 100 ms per round.
        assertTrue((1..20).any {
            send(sender, byteArrayOf(-82, -82, 1), InetSocketAddress(loopback, port))
            receiving.await(100, TimeUnit.MILLISECONDS)
        })
        // The exact list shows that the stop inside the callback reported nothing and the restart
        // reported WAITING once more.
        assertEquals(listOf(BridgeStatus.WAITING, BridgeStatus.WAITING, BridgeStatus.RECEIVING), statuses)

        // stop restores the default hosts afterwards.
        BridgeSignalStatus.reset(emptyList())
        val p2pStatuses = CopyOnWriteArrayList<BridgeStatus>()
        lateinit var p2p: P2pReceiverBridge
        p2p = P2pReceiverBridge(P2pRoomCode.generate(), emptyList(), null, loopback, {}, { status, _ ->
            p2pStatuses += status
            if (p2pStatuses.size == 1) { p2p.stop(); p2p.start() }
        }, { _, _ -> }, {}, {}, {})
        cleanup += p2p::stop
        p2p.start()
        // A fixed wait, because no event marks the end. It gives any extra status time to show up
        // before the check.
        Thread.sleep(500)
        assertEquals(listOf(BridgeStatus.WAITING, BridgeStatus.WAITING), p2pStatuses)

        val peer = DatagramSocket(0, loopback).apply { soTimeout = 100 }
        val errors = CopyOnWriteArrayList<String>()
        val latencies = AtomicInteger()
        val pingPort = freePort()
        lateinit var responder: BridgePingResponder
        // The first latency report restarts the responder from inside its own callback.
        responder = BridgePingResponder(pingPort, peer.localPort, target = { loopback }, onLatency = {
            if (latencies.incrementAndGet() == 1) { responder.stop(); responder.start() }
        }, onError = { errors += it })
        cleanup += { responder.stop(); peer.close() }
        responder.start()
        // The restarted responder still answers; the responder's own pings reach the peer too.
        val reply = DatagramPacket(ByteArray(256), 256)
        // The peer also receives the responder's own pings, so each round retries until the pong
        // itself is read.
        assertTrue((1..40).any {
            send(sender, "DRADEBEX_PING|123", InetSocketAddress(loopback, pingPort))
            runCatching { peer.receive(reply) }.isSuccess && text(reply) == "DRADEBEX_PONG|123|-1.0"
        })
        assertEquals(emptyList<String>(), errors)
    }

    // A broker on this machine on a free loopback port, stopped after the test.
    private fun broker(): String {
        // A free TCP port, with the same race as freePort.
        val port = ServerSocket(0).use { it.localPort }
        val conf = File.createTempFile("broker", ".conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n"); deleteOnExit() }
        // Expects the mosquitto binary at this path. Its output is discarded.
        val process = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Waits for the process to exit, so the port is released before the next test.
        cleanup += { process.destroy(); process.waitFor() }
        // Up to 50 connection attempts 100 ms apart (about 5 s). The run block sleeps and returns
        // false, so any moves on to the next try.
        assertTrue("mosquitto", (1..50).any { runCatching { Socket(loopback, port).close() }.isSuccess || run { Thread.sleep(100); false } })
        return "127.0.0.1:$port"
    }

    // The PC side of P2P: beacons in the room through the broker, answers the app's punch and pings, then sends frames.
    private fun p2pSender(broker: String, room: String): () -> Unit {
        val session = UUID.randomUUID().toString().replace("-", "")
        val socket = DatagramSocket(0, loopback)
        val beacon = """{"Role":"sender","RoomCode":"$room","SessionId":"$session","LocalIp":"127.0.0.1","LocalPort":${socket.localPort}}"""
        // connect blocks, and throws if the broker is unreachable.
        val mqtt = MqttClient("tcp://$broker", "sender_${session.take(8)}", MemoryPersistence()).apply { connect() }
        var peer: InetSocketAddress? = null
        var nextBeacon = 0L
        val stopLoop = loop(socket) { packet, message ->
            val from = packet?.socketAddress as InetSocketAddress?
            if (message.startsWith("DRADEBEX_PUNCH_SYN|")) {
                // The ACK echoes the SYN's third field: "DRADEBEX_PUNCH_SYN|a|b" gives
                // "DRADEBEX_PUNCH_ACK|0|<session>|b". The SYN's source becomes the peer that
                // frames go to.
                send(socket, "DRADEBEX_PUNCH_ACK|0|$session|${message.split('|')[2]}", from!!)
                peer = from
            }
            if (message.startsWith("REBOPING:")) send(socket, "REBOPONG:" + message.substringAfter(':'), from!!)
            // Publishes the beacon at most once per 500 ms (500_000_000 ns), with QoS 0 and not
            // retained. Publish errors are ignored.
            if (System.nanoTime() > nextBeacon) {
                runCatching { mqtt.publish("dradebex/p2p/$room", beacon.toByteArray(), 0, false) }
                nextBeacon = System.nanoTime() + 500_000_000L
            }
            // Two trackers, so the screen shows "2/15".
            peer?.let { send(socket, frames(listOf(0, 3)), it) }
        }
        // Stops the loop first, then disconnects, waiting at most 300 ms for each step, and closes
        // the client.
        return { stopLoop(); mqtt.disconnectForcibly(300L, 300L); mqtt.close() }
    }

    @Test
    fun p2pSenderInTheRoomConnectsThroughTheBrokerAndASecondOneConflicts() {
        val broker = broker()
        start(true, "capture.bridge.brokers" to broker)
        Screen.click(activity, "Settings")
        Screen.click(activity, "Bridge")
        // The PC side joins the room code that the bridge page shows.
        val code = Screen.texts(activity).let { it[it.indexOf("Room code") + 1] }
        // Three groups of four, drawn from capitals and digits 2–9. The sender joins with the
        // dashes removed.
        assertTrue(code, code.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")))
        cleanup += p2pSender(broker, code.replace("-", ""))
        assertTrue(Screen.texts(activity).toString(), Screen.runUntil(15_000) {
            state.status == BridgeStatus.RECEIVING && state.latencyMs >= 0.0 && Screen.texts(activity).containsAll(listOf("2/15", "Bridge connected"))
        })
        var texts = Screen.texts(activity)
        // The signal server's row shows the time of the broker's echo.
        assertTrue(texts.toString(), texts.getOrNull(texts.indexOf(broker) + 1)?.matches(Regex("\\d+ ms")) == true)
        // A second sender in the same room, with its own session id.
        cleanup += p2pSender(broker, code.replace("-", ""))
        assertTrue(Screen.runUntil(6_000) { state.status == BridgeStatus.CONFLICT })
        // Gives the screen time to replace the connected text.
        Screen.run(500)
        texts = Screen.texts(activity)
        assertTrue(texts.toString(), texts.any { it.startsWith("Bridge room conflict") } && "Bridge connected" !in texts)
    }
}
