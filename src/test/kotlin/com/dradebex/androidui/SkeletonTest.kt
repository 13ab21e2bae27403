/*
 * Clears the engine's last skeleton array, then launches the activity, starts the service, plugs
 * in the receiver and runs for a second. openPanel pages the tab rail three times with "Next" and
 * opens Skeleton. engine(i) reads index i of the array the engine last received. stored(i) reads
 * the stored value for parameter i, where -1 means nothing was stored. Tests type heights and move
 * sliders, then compare the two.
 */
package com.dradebex.androidui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** The SKELETON panel from the app's start: edits are stored under the keys the panel loads and reach the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class SkeletonTest {
    private val store = UiSettingsStore(RuntimeEnvironment.getApplication())
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    private lateinit var receiver: UsbReceiverStandIn

    private fun start() {
        // Removing the record makes engine(…) read only arrays sent during this test.
        NativeEngine.settings.remove("skeleton")
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        Screen.run(1000)
    }

    private fun openPanel() {
        repeat(3) { Screen.click(activity, "Next") }
        Screen.click(activity, "Skeleton")
    }

    @After
    fun stop() {
        if (!::receiver.isInitialized) return
        receiver.unplug()
        Screen.run(200)
        service.destroy()
    }

    private fun engine(index: Int) = (NativeEngine.settings["skeleton"] as FloatArray)[index]

    /**
     * The -1 default tells a parameter that was never stored apart from any real value.
     */
    private fun stored(index: Int) = store.getFloat(SkeletonParameters.storageKey(index), -1f)

    @Test
    fun storedValuesReachTheEngineAtStart() {
        // Stored before start, so the value must be read and sent to the engine at launch.
        store.putFloat(SkeletonParameters.storageKey(3), 30f)
        start()
        assertEquals(30f, engine(3))
        // Index 0 is the scale, sent at its default of 1 when nothing is stored.
        assertEquals(1f, engine(0))
    }

    @Test
    fun bodyHeightAndParameterEditsAreStoredAndApplied() {
        start()
        openPanel()
        // The unscaled skeleton is 175.6 cm tall, so 180 cm is a scale of 1.025.
        Screen.type(activity, "Scaled height", "180")
        assertEquals(1.025f, stored(0), 1e-4f)
        // The engine receives exactly the value that was stored.
        assertEquals(stored(0), engine(0))
        Screen.setProgress(activity, "Sternum length (cm)", 21.3f)
        assertEquals(21.3f, stored(2), 1e-4f)
        assertEquals(21.3f, engine(2), 1e-4f)
        // A parameter edit sends the whole array again with the scale unchanged.
        assertEquals(1.025f, engine(0), 1e-4f)
    }

    @Test
    fun heightOutsideTheScaleRangeIsRefused() {
        start()
        openPanel()
        Screen.type(activity, "Scaled height", "5000")
        Screen.type(activity, "Scaled height", "0")
        // Neither 5000 nor 0 is stored, and the engine keeps the scale of 1.
        assertEquals(-1f, stored(0))
        assertEquals(1f, engine(0))
    }

    @Test
    fun resetsRestoreTheDefaultsOnlyAfterConfirming() {
        start()
        openPanel()
        Screen.type(activity, "Scaled height", "180")
        Screen.setProgress(activity, "Sternum length (cm)", 21.3f)
        // The scale reset leaves the other parameters alone.
        Screen.click(activity, "Reset scale")
        // The confirmation dialog's Reset carries out the reset.
        Screen.click(activity, "Reset")
        assertEquals(1f, stored(0))
        assertEquals(1f, engine(0))
        assertEquals(21.3f, engine(2), 1e-4f)
        Screen.click(activity, "Reset skeleton parameters")
        // Cancelling the dialog leaves the stored 21.3 untouched.
        Screen.click(activity, "Cancel")
        assertEquals(21.3f, stored(2), 1e-4f)
        Screen.click(activity, "Reset skeleton parameters")
        Screen.click(activity, "Reset")
        // Parameter 2 returns to its default of 19, which the panel shows as "19.0" with a
        // confirmation message.
        assertEquals(19f, stored(2))
        assertEquals(19f, engine(2))
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), "19.0" in texts && "Skeleton parameters restored to defaults and synced to 3D" in texts)
    }
}
