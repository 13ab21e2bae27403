/*
 * Calls the central action handler through the UI and directly. Restoring all defaults clears the
 * stored settings, reapplies the defaults to the engine and sends the default sensor options to
 * the trackers. Shutting down with no command sink keeps the activity open and logs the failure.
 * Panel messages passed to a directly built HandleAction become key-log entries and notices, and
 * their level follows the message text.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.mutableStateOf
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The central action switch: restoring the defaults, shutting down without a receiver, and the notices of panel messages. */
@RunWith(RobolectricTestRunner::class)
class HandleActionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The newest key-log entry as level to message. It throws if the log is empty.
     */
    private fun lastLog() = AppKeyLog.entries.value.last().let { it.level to it.message }

    @Test
    fun restoreDefaultsClearsTheStoredSettingsAndAppliesTheDefaults() {
        val store = UiSettingsStore(app)
        store.putBoolean(UiSettingsStore.KEY_OSC_ENABLED, false)
        store.putBoolean("calibration.pose_filter.enabled", false)
        store.putFloat("sensor.rf_power", 5f)
        val activity = Screen.launch()
        val service = Screen.startService()
        val receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        // Waits for the receiver's six default trackers.
        Screen.runUntil(5_000) { "6/15" in Screen.texts(activity) }
        assertEquals(false, NativeEngine.settings["oscEnabled"])
        assertEquals(false, NativeEngine.settings["poseFilter"])

        Screen.click(activity, "Settings")
        Screen.click(activity, "System")
        Screen.click(activity, "Restore all defaults")
        // After the restore the key is gone, so the fallback -1 is returned.
        assertEquals(-1f, store.getFloat("sensor.rf_power", -1f))
        assertEquals(true, NativeEngine.settings["oscEnabled"])
        assertEquals(true, NativeEngine.settings["poseFilter"])
        // The trackers get the default sensor settings: anti-magnetic on, reject level 12, RF power 18.
        val sensor = receiver.commands.last { it[2] == NativeEngine.TYPE_SENSOR_OPTIONS.toByte() }
        // Payload bytes 5 to 7: anti-magnetic 1, reject level 12, RF power 18.
        assertArrayEquals(byteArrayOf(1, 12, 18), sensor.copyOfRange(5, 8))
        receiver.unplug()
        service.destroy()
    }

    @Test
    fun shutdownWithoutAReceiverKeepsTheAppAndShowsTheFailure() {
        // With no command sink, the shutdown has nowhere to send.
        NativeEngine.commandSink = null
        val activity = Screen.launch()
        Screen.run(1000)
        Screen.click(activity, "Shut down all")
        // Confirms the shutdown dialog.
        Screen.click(activity, "关闭")
        assertFalse(activity.isFinishing)
        assertEquals(KeyLogLevel.ERROR to "传感器关机失败：未检测到 USB 接收器", lastLog())
        assertEquals(true, "Shutdown failed: USB receiver not detected" in Screen.texts(activity))
    }

    @Test
    fun panelMessagesAreNoticesWithErrorsOnFailureWordsAndAMissingStoreWarns() {
        val notices = OperationNoticeQueue()
        // Arguments are positional; notices is the queue checked below.
        val action = HandleAction(
            SurfaceView(app), MainScope(), mutableStateOf(HmdCalibrationHeight()), mutableStateOf(false), mutableStateOf(""),
            mutableStateOf(false), mutableStateOf(""), notices, mutableStateOf(true), mutableStateOf(false), UiSettingsStore(app),
        )
        action("输出原点已重置 · 12:00:00")
        assertEquals(KeyLogLevel.INFO to "输出原点已重置 · 12:00:00", lastLog())
        assertEquals("输出原点已重置 · 12:00:00", notices.current?.text)
        // A failure message is logged at ERROR and replaces the plain notice.
        action("重定向参数更新失败，请查看核心日志")
        assertEquals(KeyLogLevel.ERROR to "重定向参数更新失败，请查看核心日志", lastLog())
        // An error takes the place of the plain notice on screen.
        assertEquals(KeyLogLevel.ERROR, notices.current?.level)

        // Without an app store the update check warns instead of failing.
        shadowOf(app).checkActivities(true)
        action("检查软件更新")
        assertEquals(KeyLogLevel.WARNING to "检查软件更新失败：未找到应用商店", lastLog())
    }
}
