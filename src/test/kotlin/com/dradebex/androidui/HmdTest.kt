/*
 * Drives the headset OSC receiver end to end under Robolectric. Each test stores a fresh UDP port
 * in the settings before the activity launches, starts the capture service, plugs in a
 * UsbReceiverStandIn and opens the Control panel. One test pushes pose datagrams over loopback
 * from a background thread. It then checks the on-screen pose, the rate, the detection texts and
 * the key-log entries for received, recenter and lost. The other test reads the NSD registrations
 * out of ShadowNsdManager to check that the OSC and OSCQuery services follow the port setting and
 * disappear when listening stops.
 */
package com.dradebex.androidui

import android.net.nsd.NsdServiceInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNsdManager

/** The headset OSC receiver from the app's start: settings, NSD advertisement, pose, loss and recenter log. */
@RunWith(RobolectricTestRunner::class)
class HmdTest {
    /**
     * Picked once per test instance, before start runs, because start writes it into the settings
     * ahead of the launch.
     */
    private val port = freePort()
    private lateinit var activity: MainActivity
    private lateinit var receiver: UsbReceiverStandIn
    private lateinit var service: ServiceController<UsbCaptureService>

    @Before
    fun start() {
        // Must come before Screen.launch so the receiver reads this port from its first start.
        UiSettingsStore(RuntimeEnvironment.getApplication()).putInt(UiSettingsStore.KEY_HMD_PORT, port)
        // Clears the recenter log, the key log and the shadow's NSD registrations left by earlier
        // tests in the same JVM, since the assertions below look for entries and registrations
        // only by presence.
        HmdRecenterOscLog.reset()
        AppKeyLog.clear()
        ShadowNsdManager.reset()
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        // Runs 1500 ms of UI time so the service and receiver are up before the Control panel is
        // opened.
        Screen.run(1500)
        Screen.click(activity, "Control")
    }

    @After
    fun stop() {
        receiver.unplug()
        service.destroy()
    }

    @Test
    fun headPoseShowsAliveThenLostAndRecenterIsLogged() {
        // Turns recenter detection on and expands the last-detection and pose-history sections, so
        // their texts appear in Screen.texts below.
        Screen.click(activity, "Recenter detection (experimental)")
        Screen.click(activity, "Last detection  ▾")
        Screen.click(activity, "Headset pose history  ▾")
        // Half-second holds, alternately turned 90° away and back to 0°: each return is a sudden yaw jump.
        val sender = send(3.2) { seconds -> if ((seconds * 2).toInt() % 2 == 0) 90f else 0f }
        Screen.run(2500)
        // The pose line is the one text ending in " Hz"; first() throws if none is shown yet.
        val pose = Screen.texts(activity).first { it.endsWith(" Hz") }
        // The sender's x is 0.5, but the expected text shows -0.50, while y and z are shown as
        // sent.
        assertTrue(pose, pose.startsWith("-0.50, 1.60, 0.30 m"))
        // Messages leave every 10 ms, nominally 100 Hz, so a bound of 10 leaves wide room for
        // sleep and scheduling delays.
        assertTrue(pose, Regex("(\\d+) Hz").find(pose)!!.groupValues[1].toInt() >= 10)
        // The last detection's details and the 5-second chart of distance and yaw.
        val shown = Screen.texts(activity)
        assertTrue(shown.toString(), "Receiving" in shown && "Heading" in shown && "Horizontal distance" in shown && "Yaw" in shown)
        // Waits for the full 3.2 s of sending, then runs 2 s with no messages so the receiver
        // reports the pose as lost.
        sender.join()
        Screen.run(2000)
        val texts = Screen.texts(activity)
        // Once lost, the waiting text replaces the pose section.
        assertTrue("Waiting for headset data" in texts)
        assertFalse("Headset pose" in texts)
        // The three log messages are checked by presence only, so neither their order nor their
        // count matters.
        val log = AppKeyLog.entries.value.map { it.message }
        assertTrue(log.toString(), "Headset OSC pose received" in log)
        assertTrue(log.toString(), "Possible headset recenter detected" in log)
        assertTrue(log.toString(), "Headset OSC pose lost" in log)
    }

    @Test
    fun receiverIsAdvertisedWhileItListensAndFollowsThePortSetting() {
        val state = MainActivity.hmdSnapshot()
        // Keys are NSD service types with their trailing dot. The OSC service carries the stored
        // UDP port, and the OSCQuery service carries the HTTP port the snapshot reports.
        assertEquals(mapOf("_osc._udp." to port, "_oscjson._tcp." to state.queryPort), advertised())
        // The query port answers OSCQuery with the receiver's OSC port.
        assertEquals(port, OscQueryHttp.query(InetAddress.getLoopbackAddress(), state.queryPort).getInt("OSC_PORT"))

        // A second free port typed into the field; after a second of UI time both the receiver and
        // its advertisement must have moved to it.
        val next = freePort()
        Screen.type(activity, "OSC port", next.toString())
        Screen.run(1000)
        assertEquals(next, MainActivity.hmdSnapshot().port)
        assertEquals(next, advertised()["_osc._udp."])

        // Zero lies outside 1–65535, so the field shows the error and the receiver keeps the last
        // valid port.
        Screen.type(activity, "OSC port", "0")
        assertTrue("Invalid port (1–65535)" in Screen.texts(activity))
        assertEquals(next, MainActivity.hmdSnapshot().port)

        // Turning magnetic assist on stops the receiver, and every NSD registration goes with it.
        Screen.click(activity, "Headset magnetic assist")
        Screen.run(1000)
        assertFalse(MainActivity.hmdSnapshot().listening)
        assertEquals(emptyMap<String, Int>(), advertised())
    }

    /**
     * Binding UDP port 0 lets the OS choose a free port; the socket is closed again once its
     * number is read.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    // Service type to port of every NSD registration the app holds.
    private fun advertised(): Map<String, Int> {
        // The shadow keeps registrations in a static field, read here by reflection; get(null)
        // works because the field is static.
        val field = ShadowNsdManager::class.java.getDeclaredField("registeredListeners").apply { isAccessible = true }
        // Only NsdServiceInfo values are kept, and each must carry the DradeBex-HMD- name prefix.
        // Two registrations of the same type would collapse into one map entry.
        return (field.get(null) as Map<*, *>).values.filterIsInstance<NsdServiceInfo>()
            .onEach { assertTrue(it.serviceName, it.serviceName.startsWith("DradeBex-HMD-")) }
            .associate { it.serviceType to it.port }
    }

    // OSC head pose messages every 10 ms from this machine: position x, y, z and euler x, y (yaw), z in degrees.
    private fun send(seconds: Double, yaw: (Double) -> Float) = thread {
        // Pads an OSC string with NUL bytes to the next multiple of 4 and always adds at least
        // one. "/tracking/head/pose" has 19 characters and becomes 20 bytes; ",ffffff" has 7 and
        // becomes 8.
        fun padded(text: String) = text.toByteArray().copyOf((text.length / 4 + 1) * 4)
        DatagramSocket().use { socket ->
            val started = System.nanoTime()
            while (true) {
                // Seconds since this thread began, used both for the stop check and as the yaw
                // function's input.
                val elapsed = (System.nanoTime() - started) / 1e9
                if (elapsed >= seconds) break
                // The message is 52 bytes: 20 for the address, 8 for the type tag and 6 floats of
                // 4 bytes. ByteBuffer writes big-endian by default, which is the byte order OSC
                // uses.
                val message = ByteBuffer.allocate(52).put(padded("/tracking/head/pose")).put(padded(",ffffff"))
                floatArrayOf(0.5f, 1.6f, 0.3f, 0f, yaw(elapsed), 0f).forEach { message.putFloat(it) }
                socket.send(DatagramPacket(message.array(), 52, InetAddress.getLoopbackAddress(), port))
                // A 10 ms pause between messages sets the nominal 100 Hz rate.
                Thread.sleep(10)
            }
        }
    }
}
