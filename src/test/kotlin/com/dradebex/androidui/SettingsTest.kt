package com.dradebex.androidui

import android.Manifest
import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/** The SETTINGS panel's pages from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var activity: MainActivity
    private lateinit var receiver: UsbReceiverStandIn
    private lateinit var service: ServiceController<UsbCaptureService>

    @Before
    fun start() {
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        Screen.run(1500)
        Screen.click(activity, "Settings")
    }

    @After
    fun stop() {
        receiver.unplug()
        service.destroy()
    }

    @Test
    fun languageMenuSwitchesToChineseAndBack() {
        // A popup polls its position every frame; frames then follow the clock instead of running back to back.
        ShadowChoreographer.setPaused(true)
        Screen.click(activity, "System")
        Screen.click(activity, "Language")
        Screen.click(activity, "简体中文")
        var texts = Screen.texts(activity)
        // texts.toString() is the failure message, so a failing run shows what was on screen.
        assertTrue(texts.toString(), "语言" in texts && "系统" in texts && "System" !in texts)
        assertEquals("zh-CN", UiSettingsStore(activity).getString(UiSettingsStore.KEY_APP_LANGUAGE, ""))
        // The row's label is now Chinese, so the menu is reopened by that label.
        Screen.click(activity, "语言")
        Screen.click(activity, "English")
        texts = Screen.texts(activity)
        assertTrue(texts.toString(), "Language" in texts && "System" in texts && "系统" !in texts)
    }

    @Test
    fun skinChoiceChangesTheThemeAndIsStored() {
        Screen.click(activity, "System")
        // Dark is the skin shown before any choice.
        assertEquals("Dark", valueAfter("Skin"))
        Screen.click(activity, "Skin")
        Screen.click(activity, "Industrial")
        // The row shows the skin of the theme that colours the screen.
        assertEquals("Industrial", valueAfter("Skin"))
        // The skin is stored under its upper-case name.
        assertEquals("INDUSTRIAL", UiSettingsStore(activity).getString("blue.ui.skin", ""))
    }

    @Test
    fun systemPageAppliesOrientationVolumeAndNotificationPermission() {
        Screen.click(activity, "System")
        // The same row toggles: the first click asks for sensor landscape, the second clears the
        // request.
        Screen.click(activity, "Fixed landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        Screen.click(activity, "Fixed landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        val nodes = Screen.nodes(activity)
        // The slider has no text of its own, so it is found as the first node with SetProgress
        // after the last node showing "App volume" in tree order.
        val label = nodes.indexOfLast { "App volume" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        val slider = nodes.drop(label).first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        // Setting 40 makes the app volume 40 and shows "40%".
        slider.config[SemanticsActions.SetProgress].action!!.invoke(40f)
        Screen.run(300)
        assertEquals(40, AppAudioVolume.get(activity))
        assertTrue("40%" in Screen.texts(activity))

        assertEquals("Off", valueAfter("Notifications"))
        // Granted in the system dialog: the row's request reports it back.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission granted, clicking the row reports it as on.
        Screen.click(activity, "Notifications")
        assertEquals("On", valueAfter("Notifications"))
    }

    @Test
    fun hardwareSliderSendsTheSensorOptionsToTheTrackers() {
        Screen.setProgress(activity, "Anti-magnetic strength", 8f)
        // Waits up to 2 s for a command whose byte 2 is the sensor options type.
        Screen.runUntil(2000) { receiver.commands.any { it[2] == NativeEngine.TYPE_SENSOR_OPTIONS.toByte() } }
        // The last such command carries the values after the slider moved.
        val options = receiver.commands.last { it[2] == NativeEngine.TYPE_SENSOR_OPTIONS.toByte() }
        // Anti-magnetic mode, magnetic reject level and RF power.
        assertEquals(listOf<Byte>(1, 8, 18), options.copyOfRange(5, 8).toList())
        // The store keeps the slider's float 8, while the command carries it as the byte 8.
        assertEquals(8f, UiSettingsStore(activity).getFloat(UiSettingsStore.KEY_MAGNETIC_REJECT, 0f))
    }

    @Test
    fun firmwareVersionsShowAndAnUpdateShowsProgressAndCancels() {
        // Extra time for the trackers' versions to reach the screen.
        Screen.run(500)
        // Six trackers online, all six on v_10.
        assertEquals("6 online · v_10×6", valueAfter("Current version"))
        // The value after the last "Current version" row reads v_3.
        assertEquals("v_3", Screen.texts(activity).let { it[it.lastIndexOf("Current version") + 1] })
        Screen.click(activity, "Update firmware")
        Screen.click(activity, "Start update")
        // 1.5 s after Start, the update is running, shows its sector progress and has sent a
        // firmware command.
        Screen.run(1500)
        assertTrue(NativeEngine.firmwareRunning())
        assertTrue(Screen.texts(activity).any { it.startsWith("Writing firmware · sector ") })
        // The progress bar, unlike the sliders, takes no input.
        assertTrue(
            Screen.nodes(activity).any {
                it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null && it.config.getOrNull(SemanticsActions.SetProgress) == null
            },
        )
        assertTrue(receiver.commands.any { it[2] == NativeEngine.TYPE_FIRMWARE.toByte() })
        Screen.click(activity, "Cancel")
        Screen.run(500)
        // Cancel stops the update, shows the cancel message and removes the Cancel button.
        assertFalse(NativeEngine.firmwareRunning())
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), texts.any { it.startsWith("Firmware update cancelled") })
        assertFalse("Cancel" in texts)
    }

    // The value shown right after a row's label.
    private fun valueAfter(label: String): String = Screen.texts(activity).let { it[it.indexOf(label) + 1] }
}
