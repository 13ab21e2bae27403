/*
 * Checks the CONTROL panel. start applies optional settings to the store, launches the app and
 * service, plugs in a receiver, waits one second and opens the Control tab. Each test clicks a
 * row, then reads the value back three ways: from the settings store, from the value the app last
 * applied to the engine (engine), and from the commands the receiver recorded (lastCommand).
 * Restore tests go through the confirm dialog or the system page and then check the stored value,
 * the engine and the row text.
 */
package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.BlueOrientation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** The CONTROL panel from the app's start: every setting is stored and reaches the engine stand-in or the calibration. */
@RunWith(RobolectricTestRunner::class)
class ControlPanelTest {
    /**
     * Opened on the application's context, so it reads the same settings the app writes.
     */
    private val store = UiSettingsStore(RuntimeEnvironment.getApplication())
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    private lateinit var receiver: UsbReceiverStandIn

    private fun start(settings: (UiSettingsStore) -> Unit = {}) {
        settings(store)
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        Screen.run(1000)
        Screen.click(activity, "Control")
    }

    @After
    fun stop() {
        // Skipped when start never ran.
        if (!::receiver.isInitialized) return
        UsbCaptureService.stopActionCalibration()
        SensorCalibrationPrompt.cancel()
        receiver.unplug()
        Screen.run(300)
        service.destroy()
    }

    /**
     * The value the app last applied to the engine under this key, or null if it never set one.
     */
    private fun engine(key: String) = NativeEngine.settings[key]

    // The last command of this type the receiver read, as (node, payload).
    private fun lastCommand(type: Int) = receiver.commands.lastOrNull { it[2] == type.toByte() }
        ?.let { it[3].toInt() and 0xFF to it.copyOfRange(5, it.size - 1).toList() }

    @Test
    fun processingSwitchesAreStoredAndApplied() {
        // A stored model version outside 0..1 is bounded at start and by both AI handlers.
        start { it.putInt("capture.ai_engine.model_version", 5) }
        assertEquals(1, engine("aiModelVersion"))
        Screen.click(activity, "AI engine")
        assertFalse(store.getBoolean("capture.ai_engine.enabled", true))
        assertEquals(false, engine("aiEnabled"))
        // Turning AI off leaves the bounded version at 1.
        assertEquals(1, engine("aiModelVersion"))
        // The v1 button stores version 0.
        Screen.click(activity, "v1")
        assertEquals(0, store.getInt("capture.ai_engine.model_version", -1))
        assertEquals(0, engine("aiModelVersion"))
        assertEquals(false, engine("aiEnabled"))
        Screen.click(activity, "Motion smoothing")
        assertFalse(store.getBoolean("calibration.pose_filter.enabled", true))
        assertEquals(false, engine("poseFilter"))
        Screen.click(activity, "Frame cache")
        assertFalse(store.getBoolean("calibration.no_vr_cache.enabled", true))
        assertEquals(false, engine("noVrCache"))
        Screen.click(activity, "Headset magnetic assist")
        assertFalse(store.getBoolean("capture.hmd.receive", true))
        // Turning the row off also disables the headset snapshot.
        assertFalse(MainActivity.hmdSnapshot().enabled)
    }

    @Test
    fun antiMagneticChangeIsSentToTheTrackersAndShowsTheRestartNotice() {
        start()
        Screen.click(activity, "Anti-magnetic mode")
        assertFalse(store.getBoolean("sensor.anti_magnetic.enabled", true))
        // Sent to node 0xFF with payload 0, 12, 18. The first byte is 0 because anti-magnetic mode
        // is now off.
        assertEquals(0xFF to listOf<Byte>(0, 12, 18), lastCommand(NativeEngine.TYPE_SENSOR_OPTIONS))
        assertTrue("Trackers are restarting to apply the anti-magnetic mode…" in Screen.texts(activity))
    }

    @Test
    fun calibrationOptionsReachTheCalibration() {
        start()
        Screen.click(activity, "Six-axis mode")
        Screen.click(activity, "New six-axis algorithm")
        // Sets the slider to 2, and that value is stored.
        Screen.setProgress(activity, "Preparation time", 2f)
        assertEquals(2, store.getInt("calibration.prepare_seconds", 0))
        assertTrue(store.getBoolean("calibration.six_axis.enabled", false))
        // The action calibration sets every tracker's merge mode from these options: old six-axis is 1.
        Screen.click(activity, "Home")
        Screen.click(activity, "Standard calibration")
        Screen.click(activity, "Skip")
        // Takes the first 0x85 command per node and maps each node to its byte 5.
        val firstModes = { receiver.commands.filter { it[2] == 0x85.toByte() }.distinctBy { it[3] }.associate { it[3].toInt() to it[5].toInt() } }
        // Waits until every tracker has received one.
        assertTrue(Screen.runUntil(8_000) { firstModes().size == receiver.trackers.size })
        // Six-axis mode with the new algorithm gives mode 1 for every tracker.
        assertEquals(receiver.trackers.associateWith { 1 }, firstModes())
        // Six-axis mode turns the symmetric calibration, on by default, off for the engine.
        assertEquals(false, engine("symmetricCalibration"))
    }

    @Test
    fun restoreAsksFirstThenResetsEveryControlSetting() {
        start()
        Screen.click(activity, "Motion smoothing")
        Screen.click(activity, "Six-axis mode")
        Screen.click(activity, "v2")
        Screen.click(activity, "Restore motion control defaults")
        // Cancel leaves the changed setting as it was.
        Screen.click(activity, "Cancel")
        assertFalse(store.getBoolean("calibration.pose_filter.enabled", true))
        Screen.click(activity, "Restore motion control defaults")
        Screen.click(activity, "Reset")
        assertTrue(store.getBoolean("calibration.pose_filter.enabled", false))
        assertFalse(store.getBoolean("calibration.six_axis.enabled", true))
        assertEquals(0, store.getInt("capture.ai_engine.model_version", -1))
        assertEquals(true, engine("poseFilter"))
        assertEquals(0, engine("aiModelVersion"))
        // The rows read the defaults back: both switches show On again.
        val texts = Screen.texts(activity)
        // The row's state is the third text after its label.
        assertEquals(texts.toString(), "On", texts[texts.indexOf("Motion smoothing") + 3])
    }

    @Test
    fun restoreAllDefaultsOnTheSystemPageClearsEverySettingAndAppliesIt() {
        start {
            it.putBoolean("calibration.pose_filter.enabled", false)
            it.putBoolean(BlueOrientation.KEY_FIXED_LANDSCAPE, true)
        }
        // The stored false already reached the engine at start.
        assertEquals(false, engine("poseFilter"))
        Screen.click(activity, "Settings")
        Screen.click(activity, "System")
        // Unlike the Control panel's restore, no confirm step is clicked here.
        Screen.click(activity, "Restore all defaults")
        assertFalse(store.getBoolean(BlueOrientation.KEY_FIXED_LANDSCAPE, false))
        assertTrue(store.getBoolean("calibration.pose_filter.enabled", true))
        assertEquals(true, engine("poseFilter"))
        val texts = Screen.texts(activity)
        assertEquals(texts.toString(), "Off", texts[texts.indexOf("Fixed landscape") + 3])
    }
}
