/*
 * Checks the sensor calibration prompt, the magnetic calibration and the heading calibration,
 * driven from the screen. It also checks the preflight rules and ActionCalibrationSession, which
 * are called directly without launching anything. start clears the calibration status, brings up
 * the activity, the service and a receiver whose trackers are at rest, and runs for 1.5 s. The
 * local runUntil waits like Screen.runUntil but fails with a dump of the calibration state and
 * screen texts. stop cancels any action calibration and open prompt before unplugging, so nothing
 * keeps running into the next test.
 */
package com.dradebex.androidui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** The sensor calibrations (gyro before an action calibration, magnetic) and the heading calibration. */
@RunWith(RobolectricTestRunner::class)
class SensorCalibrationTest {
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    private lateinit var receiver: UsbReceiverStandIn

    private fun start() {
        // Clears the status left by an earlier test, so calibrationStatus reflects only this
        // test's calibrations.
        NativeEngine.setCalibrationStatus("")
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        // Gyro and heading calibrations want the trackers at rest.
        receiver.moving = false
        // 1.5 s lets the service and the still trackers come online before the first click.
        Screen.run(1_500)
    }

    @After
    fun stop() {
        // preflightRules and actionSessionRefuses... never call start, so they return here with
        // nothing to take down.
        if (!::receiver.isInitialized) return
        UsbCaptureService.stopActionCalibration()
        SensorCalibrationPrompt.cancel()
        receiver.unplug()
        Screen.run(300)
        service.destroy()
    }

    private fun runUntil(millis: Long, done: () -> Boolean) {
        if (!Screen.runUntil(millis, done)) {
            // On timeout, the message lists the action calibration phase, the heading
            // presentation, the status and every text on screen.
            fail("${UsbCaptureService.actionCalibrationPhase()} ${UsbCaptureService.headingPresentation()} ${MainActivity.calibrationStatus()} ${Screen.texts(activity)}")
        }
    }

    @Test
    fun gyroCalibrationFromThePromptStoresTheChipScalesAndContinuesToTheActionCalibration() {
        start()
        Screen.click(activity, "Standard calibration")
        Screen.click(activity, "Calibrate sensors")
        assertTrue(Screen.texts(activity).contains("Lay all trackers flat on a steady surface, keep them still, then tap Start."))
        Screen.click(activity, "Start")
        // Up to 3 s for the sampling notice to appear. The next wait of 12 s covers the announced
        // 2 s of preparation and about 6 s of sampling, with margin.
        runUntil(3_000) { "Gyroscope calibration: keep all sensors still; 2 s of preparation, then about 6 s of sampling" in Screen.texts(activity) }
        runUntil(12_000) { "Sensor calibration done. Put the trackers back on, then tap Continue." in Screen.texts(activity) }
        // Each chip's gravity reading at rest gave its acceleration scale.
        val scale = AccelerationCalibrationStore(activity).scale(ByteArray(16) { (it + 1).toByte() })
        assertEquals(1f, scale!!, 0.01f)
        Screen.click(activity, "Continue")
        // After Continue, the action calibration must reach RUNNING within 6 s. By then the engine
        // has received the scale for tracker index 0.
        runUntil(6_000) { UsbCaptureService.actionCalibrationPhase() == ActionCalibrationPhase.RUNNING }
        assertEquals(1f, NativeEngine.settings["accelerationScale.0"] as Float, 0.01f)
    }

    @Test
    fun magneticCalibrationHoldsTheVideoWindowUntilItEndsAndWritesBack() {
        start()
        // true means the "mag_simple" calibration was accepted, and the video window is held from
        // that point.
        assertTrue(UsbCaptureService.requestSensorCalibration(activity, "mag_simple"))
        assertNotNull(UsbCaptureService.magnetVideoWindow)
        // A second calibration is refused while one runs.
        assertFalse(UsbCaptureService.requestSensorCalibration(activity, "gyro"))
        // Waits up to 10 s for the engine to report that no calibration is running.
        runUntil(10_000) { !NativeEngine.calibrationBusy() }
        assertEquals("简易磁校准完成，磁场偏移已回写传感器", MainActivity.calibrationStatus())
        // The video window is released once the magnetic calibration ends.
        assertNull(UsbCaptureService.magnetVideoWindow)
        // Byte 2 of each recorded command is its type; a TYPE_CALIBRATION command shows the result
        // was written back to the trackers.
        runUntil(1_000) { receiver.commands.any { it[2] == NativeEngine.TYPE_CALIBRATION.toByte() } }
    }

    @Test
    fun headingCalibrationShowsItsCountdownAndResult() {
        start()
        Screen.click(activity, "Heading reset")
        // The countdown shows "Get ready…" together with one of the digits 3, 2 or 1.
        runUntil(3_000) { Screen.texts(activity).let { "Get ready…" in it && it.any { digit -> digit in setOf("3", "2", "1") } } }
        runUntil(8_000) { UsbCaptureService.headingPresentation()?.finished == true }
        val result = "Heading calibration complete: updated the reference heading of 6 trackers"
        runUntil(1_000) { result in Screen.texts(activity) }
        // Closing the result with × clears the heading presentation and removes the heading panel
        // from the screen.
        Screen.click(activity, "×")
        assertNull(UsbCaptureService.headingPresentation())
        assertFalse("Heading calibration" in Screen.texts(activity))
    }

    @Test
    fun preflightRules() {
        val options = CalibrationOptionsSnapshot()
        // Only the id and firmware vary between nodes; firmware defaults to 10, which passes the
        // v9 check.
        fun node(id: Int, firmware: Int = 10) = CalibrationNodeStatus(id, 99f, firmware, 4)
        val body = listOf(0, 1, 2, 3, 4).map { node(it) }
        // A USB connection 5,000 ms old with nodes 0 to 4 on current firmware gives no error.
        assertNull(CalibrationPreflight.actionPoseError(true, 5_000, body, options))
        // 3,999 ms is still too early, so the stability threshold lies above 3,999 ms.
        assertEquals("USB 连接尚未稳定", CalibrationPreflight.actionPoseError(true, 3_999, body, options))
        // Node 2 on firmware 8 is named with its version.
        assertEquals("节点固件低于 v9：2(v8)", CalibrationPreflight.actionPoseError(true, 5_000, body.map { if (it.id == 2) node(2, 8) else it }, options))
        // take(3) leaves nodes 0, 1 and 2, so the leg check reports [1, 2] where 1, 2, 3 and 4 are
        // required.
        assertEquals("腿部节点需同时佩戴 1、2、3、4；当前为 [1, 2]", CalibrationPreflight.actionPoseError(true, 5_000, body.take(3), options))
        // Magnetic calibrations take at most eight trackers; gyro any number.
        val nine = (0..8).map { node(it) }
        assertEquals("磁校准最多支持 8 个在线节点，当前 9 个", CalibrationPreflight.sensorError(true, nine, "mag"))
        assertNull(CalibrationPreflight.sensorError(true, nine, "gyro"))
    }

    @Test
    fun actionSessionRefusesAStopOnceCommittingAndDropsLateProgress() {
        val session = ActionCalibrationSession()
        assertTrue(session.start())
        // Once the commit has begun, a stop is refused and stopRequested stays false. Progress
        // reported afterwards is dropped, leaving progress() null.
        assertTrue(session.beginCommit())
        assertFalse(session.requestStop())
        session.reportProgress(ActionCalibrationProgress("S-Pose", ActionCalibrationProgressKind.RECORDING, 2, 3))
        assertNull(session.progress())
        assertFalse(session.stopRequested())
    }
}
