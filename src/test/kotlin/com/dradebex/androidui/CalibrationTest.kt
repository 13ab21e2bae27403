/*
 * Runs action calibration from the dashboard's Standard calibration button. start clears the
 * calibration status, applies optional settings, launches the activity and service, and plugs in a
 * receiver carrying the given tracker ids. calibrate skips the sensor-calibration offer that comes
 * first. Tests then poll the service's calibration phase and progress and the screen texts. stop
 * ends any calibration and prompts and unplugs the receiver before destroying the service.
 */
package com.dradebex.androidui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** Action (pose) calibrations from the dashboard's calibrate button, through the service and the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    private lateinit var receiver: UsbReceiverStandIn

    private fun start(trackers: List<Int> = listOf(0, 1, 2, 3, 4, 7), settings: (UiSettingsStore) -> Unit = {}) {
        // Reset before launch, so a status from an earlier test isn't shown or counted.
        NativeEngine.setCalibrationStatus("")
        settings(UiSettingsStore(RuntimeEnvironment.getApplication()))
        activity = Screen.launch()
        service = Screen.startService()
        // The default ids include both torso ids, 0 and 7.
        receiver = UsbReceiverStandIn(activity, trackers).also { it.plugIn() }
        Screen.run(500)
    }

    @After
    fun stop() {
        // Nothing was started, so there is nothing to tear down.
        if (!::receiver.isInitialized) return
        UsbCaptureService.stopActionCalibration()
        SensorCalibrationPrompt.cancel()
        HmdCalibrationPrompt.cancel()
        receiver.unplug()
        // Lets the app handle the unplug before the service is destroyed.
        Screen.run(300)
        service.destroy()
    }

    private fun runUntil(millis: Long, done: () -> Boolean) {
        if (!Screen.runUntil(millis, done)) {
            // On timeout, the failure shows the phase, heading, status and screen texts, to tell
            // where the calibration stalled.
            fail("${UsbCaptureService.actionCalibrationPhase()} ${UsbCaptureService.headingPresentation()} ${MainActivity.calibrationStatus()} ${Screen.texts(activity)}")
        }
    }

    private fun calibrate() {
        Screen.click(activity, "Standard calibration")
        // No sensor calibration succeeded yet, so the prompt offers it first.
        assertTrue(Screen.texts(activity).contains("Calibrate sensors"))
        Screen.click(activity, "Skip")
    }

    @Test
    fun standardCalibrationCountsEachPoseDownForThePrepareSecondsAndEndsInTheResult() {
        // Two prepare seconds give countdown steps with 2 and then 1 second left.
        start { it.putInt("calibration.prepare_seconds", 2) }
        calibrate()
        val steps = HashSet<ActionCalibrationProgress>()
        var dialogShown = false
        runUntil(25_000) {
            // The tick start is zeroed, so repeated reads of the same step collapse into one set
            // entry.
            UsbCaptureService.actionCalibrationProgress()?.let { steps += it.copy(tickStartedElapsedMs = 0) }
            // Stays true once the in-progress dialog has been seen with progress present.
            dialogShown = dialogShown || (steps.isNotEmpty() && "Motion calibration · in progress" in Screen.texts(activity))
            dialogShown && UsbCaptureService.actionCalibrationPhase() == null
        }
        fun step(pose: String, kind: ActionCalibrationProgressKind, completed: Int, total: Int, left: Int? = null) =
            ActionCalibrationProgress(pose, kind, completed, total, left)
        // For pose i, expects countdown 0/2 with 2 left, countdown 1/2 with 1 left, and PREPARING
        // with i of 3 done. For example, T-Pose expects PREPARING 1/3.
        listOf("A-Pose", "T-Pose", "S-Pose").forEachIndexed { index, pose ->
            val expected = setOf(
                step(pose, ActionCalibrationProgressKind.COUNTDOWN, 0, 2, 2),
                step(pose, ActionCalibrationProgressKind.COUNTDOWN, 1, 2, 1),
                step(pose, ActionCalibrationProgressKind.PREPARING, index, 3),
            )
            assertTrue(steps.toString(), steps.containsAll(expected))
        }
        assertEquals(steps.toString(), 3, steps.map { it.pose }.distinct().size)
        assertTrue(NativeEngine.isCalibrated("action"))
        // The success closes the dialog, and the result stays as a notice.
        Screen.run(500)
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), "Motion calibration complete" in texts)
        assertFalse(texts.toString(), "Motion calibration · in progress" in texts)
        // The bare title must be gone too, not just the in-progress line.
        assertFalse(texts.toString(), "Motion calibration" in texts)
    }

    @Test
    fun adaptiveCalibrationRecordsEachPoseWithoutACountdownOnceTheTrackersHoldStill() {
        start {
            it.putBoolean("calibration.adaptive.enabled", true)
            it.putFloat("calibration.adaptive.next_wait", 0.5f)
        }
        calibrate()
        // The stand-in's trackers keep turning, so the first pose waits past the first wait and the window.
        runUntil(8_000) { "Motion calibration: assume A-Pose and keep still; recording starts once you are still" in Screen.texts(activity) }
        // The trackers still move for these 3 s, so the first pose stays PREPARING with none of
        // three done.
        Screen.run(3_000)
        assertEquals(ActionCalibrationProgress("A-Pose", ActionCalibrationProgressKind.PREPARING, 0, 3), UsbCaptureService.actionCalibrationProgress())
        // From here the trackers hold still, so adaptive recording can begin.
        receiver.moving = false
        val kinds = HashSet<ActionCalibrationProgressKind>()
        runUntil(15_000) {
            UsbCaptureService.actionCalibrationProgress()?.let { kinds += it.kind }
            UsbCaptureService.actionCalibrationPhase() == null
        }
        // Adaptive mode records with no countdown step at all.
        assertFalse(kinds.toString(), ActionCalibrationProgressKind.COUNTDOWN in kinds)
        assertTrue(NativeEngine.isCalibrated("action"))
    }

    @Test
    fun stoppingMidwayReportsItStopped() {
        start()
        calibrate()
        runUntil(8_000) { "Stop recording" in Screen.texts(activity) }
        Screen.click(activity, "Stop recording")
        runUntil(2_000) { UsbCaptureService.actionCalibrationPhase() == null }
        runUntil(1_000) { "Motion calibration stopped; recoverable settings restored." in Screen.texts(activity) }
        assertFalse(NativeEngine.isCalibrated("action"))
    }

    @Test
    fun calibrationWithoutATorsoTrackerIsRefusedWithThePreflightMessage() {
        // Neither torso id, 0 or 7, is present.
        start(trackers = listOf(1, 2, 3, 4))
        calibrate()
        val refused = "Motion calibration requires the waist or chest tracker (ID 0 or 7) to be worn throughout"
        runUntil(8_000) { refused in Screen.texts(activity) }
        assertNull(UsbCaptureService.actionCalibrationPhase())
    }

    @Test
    fun withAutoHeightButNoHeadsetTheRequestAsksFirstAndCancelClosesTheDialog() {
        // Auto height is on, but no headset data ever arrives.
        start { it.putBoolean(UiSettingsStore.KEY_HMD_AUTO_HEIGHT, true) }
        calibrate()
        assertTrue(Screen.texts(activity).contains("Waiting for headset data"))
        Screen.click(activity, "Cancel")
        runUntil(2_000) { "Motion calibration" !in Screen.texts(activity) }
        assertTrue(Screen.texts(activity).contains("Calibration cancelled"))
        // Cancelling leaves no calibration running.
        assertNull(UsbCaptureService.actionCalibrationPhase())
    }
}
