/*
 * Checks that output settings changed in the UI reach NativeEngine's settings map and
 * UiSettingsStore. Each test runs under Robolectric with the activity, the capture service and a
 * plugged-in UsbReceiverStandIn. Start stores a free TCP port for the WebSocket output before
 * launch and clears AppKeyLog, so log assertions see only this test's events. The discovery test
 * plays both sides: it feeds found and resolved services into the shadow NsdManager and answers
 * the app's OSCQuery HTTP request from a one-shot loopback server. Switches are found by content
 * description and toggled through their semantics OnClick action.
 */
package com.dradebex.androidui

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.net.InetAddress
import java.net.ServerSocket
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Outputs from the app's start: the OUTPUT panel, the OSC switch, target discovery and the REDIRECT panel. */
@RunWith(RobolectricTestRunner::class)
class OutputTest {
    private lateinit var activity: MainActivity
    private lateinit var store: UiSettingsStore
    private lateinit var receiver: UsbReceiverStandIn
    private lateinit var service: ServiceController<UsbCaptureService>

    @Before
    fun start() {
        store = UiSettingsStore(RuntimeEnvironment.getApplication())
        // A port of its own, so the WebSocket output can listen whatever else runs on this machine.
        store.putInt(UiSettingsStore.KEY_WS_PORT, ServerSocket(0).use { it.localPort })
        AppKeyLog.clear()
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        Screen.run(1500)
    }

    @After
    fun stop() {
        receiver.unplug()
        service.destroy()
    }

    @Test
    fun outputPanelChangesReachTheEngine() {
        // The WebSocket output is open right after startup, before any setting is touched.
        assertTrue(NativeEngine.isWebsocketOpen())
        Screen.click(activity, "Output")
        // 9100 is accepted and reaches the engine at once.
        Screen.type(activity, "OSC port", "9100")
        assertEquals(9100, NativeEngine.settings["oscPort"])
        // 70000 is above 65535, so only the error shows, and both the store and the engine keep
        // 9100.
        Screen.type(activity, "OSC port", "70000")
        assertTrue("Invalid port (1–65535)" in Screen.texts(activity))
        assertEquals(9100, store.getInt(UiSettingsStore.KEY_OSC_PORT, 0))

        Screen.click(activity, "Lock position")
        // The Lock position switch sets index 1 of the outputOptions array.
        assertTrue((NativeEngine.settings["outputOptions"] as BooleanArray)[1])
        Screen.click(activity, "Reset output origin")
        // Only the presence of the reset key is checked, not its value.
        assertTrue(NativeEngine.settings.containsKey("outputOriginResetAt"))

        // Turning the WebSocket switch off must close the listener within 500 ms.
        Screen.click(activity, "WebSocket output")
        Screen.run(500)
        assertFalse(NativeEngine.isWebsocketOpen())
        val log = AppKeyLog.entries.value.map { it.message }
        // The stop message must match exactly, while the origin-reset message is matched by
        // prefix.
        assertTrue(log.toString(), "WebSocket 监听已停止" in log && log.any { it.startsWith("输出原点已重置") })
        // The status is read from the text that follows its label.
        assertEquals("Off", valueAfter("Listening status"))
    }

    @Test
    fun oscSwitchOnTheHomeCardAndInThePanelAgree() {
        // The home card's switch comes first in semantics order, so first() hits it and turns the
        // output off.
        toggle("VRChat OSC output")
        // The default passed here is true, so a false result can only come from a stored false.
        assertFalse(store.getBoolean(UiSettingsStore.KEY_OSC_ENABLED, true))
        assertEquals(false, NativeEngine.settings["oscEnabled"])
        Screen.click(activity, "Output")
        // The panel's switch follows the stored setting, and turning it on there reaches the engine.
        assertEquals(ToggleableState.Off, switches("VRChat OSC output").last().config[SemanticsProperties.ToggleableState])
        switches("VRChat OSC output").last().config[SemanticsActions.OnClick].action!!.invoke()
        Screen.run(300)
        assertEquals(true, NativeEngine.settings["oscEnabled"])
        // first() is the card's switch again, and it now reads On, so the two switches share one
        // setting.
        assertEquals(ToggleableState.On, switches("VRChat OSC output").first().config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun discoveryDialogQueriesTheFoundServiceAndAppliesItsTarget() {
        val name = "VRChat-Client-4F2A"
        // A backlog of 1 on loopback: the server accepts a single connection, the app's OSCQuery
        // request.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val answer = thread {
            server.accept().use { client ->
                val request = client.getInputStream().bufferedReader().readLine()
                val body = if ("HOST_INFO" in request) "{\"NAME\":\"$name\",\"OSC_IP\":\"127.0.0.1\",\"OSC_PORT\":9123,\"OSC_TRANSPORT\":\"UDP\"}" else "{}"
                // HTTP/1.0 with a Content-Length header; the body is ASCII, so its character count
                // equals its byte count.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
            }
        }
        Screen.click(activity, "VRChat OSC output")
        // Opens discovery, which must register exactly one NSD discovery listener for
        // _oscjson._tcp.
        Screen.click(activity, "Find VRChat OSC target")
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply {
            serviceName = name
            serviceType = "_oscjson._tcp."
        }
        // Calling the app's listener directly plays the network's part; single() fails unless
        // exactly one listener is registered.
        nsd.getDiscoveryListeners("_oscjson._tcp.")!!.single().onServiceFound(found)
        Screen.run(300)
        val resolved = NsdServiceInfo().apply {
            serviceName = name
            serviceType = "_oscjson._tcp."
            @Suppress("DEPRECATION")
            host = InetAddress.getLoopbackAddress()
            port = server.localPort
        }
        // Resolving to loopback and the server's port sends the app's HOST_INFO request to the
        // thread above.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        Screen.run(1500)
        // Waits at most 3 s for the answer thread, then closes the server, which also frees a
        // thread still blocked in accept.
        answer.join(3000)
        server.close()
        // Use takes the discovered target into the form, and Apply stores it and passes it to the
        // engine.
        Screen.click(activity, "Use")
        Screen.click(activity, "Apply")
        assertEquals("127.0.0.1", store.getString(UiSettingsStore.KEY_OSC_HOST, ""))
        assertEquals(9123, store.getInt(UiSettingsStore.KEY_OSC_PORT, 0))
        assertEquals(9123, NativeEngine.settings["oscPort"])
    }

    @Test
    fun redirectChangesAndResetReachTheEngine() {
        // Screen.tab opens the Retarget panel, where thigh compensation is the first redirect
        // flag.
        Screen.tab(activity, "Retarget")
        // Turning thigh compensation off clears flag 0 in the engine's redirectFlags.
        Screen.click(activity, "Apply thigh compensation")
        assertFalse((NativeEngine.settings["redirectFlags"] as BooleanArray)[0])
        // Restore all defaults sets the flag again, moves the switch back to On and logs the
        // restore message.
        Screen.click(activity, "Restore all defaults")
        assertTrue((NativeEngine.settings["redirectFlags"] as BooleanArray)[0])
        assertEquals(ToggleableState.On, switches("Apply thigh compensation").single().config[SemanticsProperties.ToggleableState])
        assertTrue("全部重定向参数已恢复默认值并已应用" in AppKeyLog.entries.value.map { it.message })
    }

    /**
     * Matches every node that has a toggle state and a content description containing the label,
     * in semantics tree order.
     */
    private fun switches(label: String) = Screen.nodes(activity).filter {
        it.config.getOrNull(SemanticsProperties.ToggleableState) != null &&
            label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun toggle(label: String) {
        // Clicks the first match, the home card's switch when both are present, then runs 300 ms
        // for the change to settle.
        switches(label).first().config[SemanticsActions.OnClick].action!!.invoke()
        Screen.run(300)
    }

    /**
     * The value is the text right after its label; if the label is missing, indexOf gives -1 and
     * this reads index 0.
     */
    private fun valueAfter(label: String): String = Screen.texts(activity).let { it[it.indexOf(label) + 1] }
}
