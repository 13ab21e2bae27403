package com.dradebex.androidui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild

/** The dashboard's scene page from the app's start: each setting is stored and handed to the 3D preview stand-in. */
@RunWith(RobolectricTestRunner::class)
class SceneTest {
    /**
     * Reads the preferences of the same application the activity writes to, so values stored by
     * the UI are visible here.
     */
    private val store = UiSettingsStore(RuntimeEnvironment.getApplication())
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    private lateinit var receiver: UsbReceiverStandIn

    private fun start() {
        // Drops renderer records and output options left by earlier tests in the same process, so
        // every assertion reads a call made during this test.
        NativeEngine.settings.keys.removeAll { it.startsWith("ogre.") || it == "outputOptions" }
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        // A second of app time lets the service and the receiver connect and the screen settle
        // before the first click.
        Screen.run(1000)
        Screen.click(activity, "≡")
    }

    @After
    fun stop() {
        // A test that failed before start finished has no receiver or service to take down.
        if (!::receiver.isInitialized) return
        receiver.unplug()
        // 200 ms lets the app handle the unplug before the service is destroyed.
        Screen.run(200)
        service.destroy()
    }

    // The first argument of the renderer's last call of that name.
    private fun renderer(call: String) = (NativeEngine.settings["ogre.$call"] as List<*>)[0]

    /**
     * Arrays compare by identity in assertEquals, so the FloatArray is turned into a list to
     * compare by content.
     */
    private fun floats(call: String) = (renderer(call) as FloatArray).toList()

    @Test
    fun avatarAndLampSlidersAreStoredAndApplied() {
        start()
        Screen.setProgress(activity, "Grey level", 0.3f)
        assertEquals(0.3f, store.getFloat("slider.3d.avatar.offline_gray", 0f), 1e-6f)
        // Only the first value follows the grey level; the second keeps 0.55, the same value the
        // reset test expects after a reset.
        assertEquals(listOf(0.3f, 0.55f), floats("avatarMaterial"))
        Screen.setProgress(activity, "Lamp size", 1.5f)
        assertEquals(1.5f, store.getFloat("slider.3d.lamp.size", 0f), 1e-6f)
        assertEquals(1.5f, floats("light")[0], 1e-6f)
    }

    @Test
    fun previewCameraAndMirrorSwitchesApply() {
        start()
        Screen.click(activity, "3D preview")
        // The default passed is true, so this passes only if the click actually stored false.
        assertFalse(store.getBoolean("render.preview.enabled", true))
        assertEquals(false, renderer("previewEnabled"))
        Screen.click(activity, "Camera follows hips")
        assertFalse(store.getBoolean("render.camera.follow_hips", true))
        assertEquals(false, renderer("cameraFollow"))
        // The mirror is an output option: the whole output configuration is applied again.
        Screen.click(activity, "Mirror left/right (3D/WebSocket only)")
        assertFalse(store.getBoolean("output.pc.mirror", true))
        // Index 0 of the output options carries the mirror flag.
        assertFalse((NativeEngine.settings["outputOptions"] as BooleanArray)[0])
    }

    @Test
    fun onAHeadsetTheControllersSwitchAppliesAsTheHeadSwitchDoes() {
        // ShadowBuild.setManufacturer changes Build.MANUFACTURER for this test; the test relies on
        // the app showing the headset switches for this manufacturer.
        ShadowBuild.setManufacturer("Meta")
        start()
        Screen.click(activity, "Show controllers")
        assertFalse(store.getBoolean("render.vr.controllers", true))
        // Turning off only the controllers gives [true, false], and turning off the headset next
        // gives [false, false], so index 0 follows the headset switch and index 1 the controllers.
        assertEquals(listOf(true, false), (renderer("vrIndicators") as BooleanArray).toList())
        Screen.click(activity, "Show headset")
        assertEquals(listOf(false, false), (renderer("vrIndicators") as BooleanArray).toList())
    }

    @Test
    fun resetRestoresEverySceneDefault() {
        start()
        Screen.click(activity, "3D preview")
        Screen.click(activity, "Camera follows hips")
        Screen.setProgress(activity, "Grey level", 0.3f)
        Screen.setProgress(activity, "Halo range", 2.5f)
        Screen.click(activity, "Reset scene")
        // The default passed is false, so true proves the reset wrote true back.
        assertEquals(true, store.getBoolean("render.preview.enabled", false))
        assertEquals(true, renderer("previewEnabled"))
        assertEquals(true, renderer("cameraFollow"))
        assertEquals(listOf(0.65f, 0.55f), floats("avatarMaterial"))
        // The light's defaults are compared in the order SceneLightSettings.specs lists them.
        assertEquals(SceneLightSettings.specs.map { it.default }, floats("light"))
        // No tolerance is given: the reset must store exactly 0.65.
        assertEquals(0.65f, store.getFloat("slider.3d.avatar.offline_gray", 0f))
    }
}
