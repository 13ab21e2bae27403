/*
 * Tests the Recording panel with live trackers from a plugged-in UsbReceiverStandIn and a running
 * capture service. Start clears the offline data in NativeEngine, so frame counts begin at zero,
 * then opens the Recording tab. The first test records for about a second, loads the written file
 * back through a faked document-picker result and plays it with looping on. The second test loads
 * the bundled 40-frame sample and plays it through once. Values are read from the text that
 * follows each label.
 */
package com.dradebex.androidui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The RECORDING panel from the app's start: recording live trackers, offline playback of a file or a bundled sample. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private lateinit var activity: MainActivity
    private lateinit var receiver: UsbReceiverStandIn
    private lateinit var service: ServiceController<UsbCaptureService>

    @Before
    fun start() {
        NativeEngine.clearOffline()
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        Screen.run(1500)
        Screen.tab(activity, "Recording")
    }

    @After
    fun stop() {
        receiver.unplug()
        service.destroy()
    }

    @Test
    fun recordingOfLiveTrackersLoadsAsOfflineDataAndLoops() {
        // Wall-clock start of the recording, used below to play past the recording's length.
        val started = System.currentTimeMillis()
        Screen.click(activity, "Motion recording")
        Screen.run(1000)
        assertTrue(valueAfter("Recorded frames").toLong() > 0)
        Screen.click(activity, "Motion recording")
        val length = System.currentTimeMillis() - started
        val frames = valueAfter("Recorded frames").toLong()
        val file = File(valueAfter("Save location"))
        // More than 30 frames in about a second, and more than 40 bytes per frame in the saved
        // file.
        assertTrue(frames > 30 && file.length() > frames * 40)

        Screen.click(activity, "Select local .rebo_anim")
        // Takes the picker intent from Robolectric's queue; receiveResult then hands the recorded
        // file back as if the user had chosen it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Screen.run(300)
        // Loading counts every recorded frame and puts the current frame at 0.
        assertEquals("$frames / 0", valueAfter("Total frames / current frame"))

        Screen.click(activity, "Loop playback")
        Screen.click(activity, "Start playback")
        // Past the recording's length it plays on from the start.
        Screen.run(length + 1000)
        assertTrue("Pause playback" in Screen.texts(activity))
        // Index 2 of offlineStats must read 1 after one wrap past the end, and the Pause label
        // shows playback is still running.
        assertEquals(1L, NativeEngine.offlineStats()[2])
        Screen.click(activity, "Pause playback")
        assertTrue("Start playback" in Screen.texts(activity))
    }

    @Test
    fun bundledSampleLoadsPlaysToItsEndAndClears() {
        Screen.click(activity, "sample.rebo_anim")
        // The sample holds 40 frames, numbered 0 to 39, and starts at frame 0.
        assertEquals("40 / 0", valueAfter("Total frames / current frame"))
        Screen.click(activity, "Start playback")
        Screen.run(1500)
        // Without looping it stops on its last frame.
        assertEquals("40 / 39", valueAfter("Total frames / current frame"))
        assertTrue("Start playback" in Screen.texts(activity))
        Screen.click(activity, "Clear offline")
        // Clearing drops both counts back to zero.
        assertEquals("0 / 0", valueAfter("Total frames / current frame"))
    }

    private fun valueAfter(label: String): String = Screen.texts(activity).let { it[it.indexOf(label) + 1] }
}
