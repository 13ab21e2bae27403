package com.dradebex.androidui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The node list from the app's start: each tracker's values, its detail, the magnetic levels and shutting trackers down. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h720dp-land")
class NodeListTest {
    private lateinit var activity: MainActivity
    private var service: ServiceController<UsbCaptureService>? = null
    private var receiver: UsbReceiverStandIn? = null
    private val names = mapOf(0 to "Waist", 1 to "Left upper leg", 2 to "Right upper leg", 3 to "Left lower leg", 4 to "Right lower leg", 7 to "Chest")

    private fun start() {
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        assertTrue(Screen.texts(activity).toString(), Screen.runUntil(5_000) { "6/15" in Screen.texts(activity) })
    }

    @After
    fun stop() {
        receiver?.unplug()
        service?.destroy()
    }

    // What the node shows: a node that clears its semantics (a width placeholder) shows none.
    private fun texts(node: SemanticsNode): List<String> = if (node.config.isClearingSemantics) {
        emptyList()
    } else {
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    }

    // The texts of the list row on screen that names the tracker, null while it is not listed or shown.
    private fun row(name: String): List<String>? = Screen.nodes(activity).firstOrNull { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && node.boundsInRoot.width > 0f &&
            node.children.any { name in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    }?.let(::texts)

    private fun sent(type: Int, node: Int) =
        receiver!!.commands.any { it.map { b -> b.toInt() and 0xFF } == listOf(0xAE, 0xAE, type, node, 0, type xor node) }

    @Test
    fun eachTrackerIsListedWithItsValuesAndTheSelectedOneExpands() {
        start()
        receiver!!.moving = false
        // The preview's node label opens the list.
        Screen.click(activity, "Waist (ID 0)")
        assertTrue(Screen.texts(activity).toString(), Screen.runUntil(3_000) { row("Waist")?.contains("45") == true })
        // The waist, selected first, is expanded; tapping it folds its detail away.
        assertTrue("Shut down" in Screen.texts(activity))
        Screen.click(activity, "Waist")
        assertFalse("Shut down" in Screen.texts(activity))
        assertTrue("Online (6)" in Screen.texts(activity))
        for ((id, name) in names) {
            // The stand-in's battery drops a percent a minute: this minute's or the last one's.
            val minute = (System.nanoTime() / 60e9).toInt()
            val battery = listOf(minute, minute - 1).map { "${(95 - id * 3 - it % 10).coerceAtLeast(5)}%" }
            val values = row(name)!!
            assertEquals(values.toString(), listOf(name, "$id"), values.take(2))
            assertTrue(values.toString(), values[2] in battery)
            assertTrue(values.toString(), values[3].matches(Regex("9[6-9]%")))
            assertEquals(values.toString(), "${45 + id}", values[4])
        }

        Screen.click(activity, "Left lower leg")
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), "Left lower leg (ID 3)" in texts && "v_10" in texts)
        assertFalse(texts.toString(), "Waist (ID 0)" in texts)
        assertEquals(1, texts.count { it == "Shut down" })
        // The preview's cube takes the selected tracker's pose at the pose loop's next turn.
        val pose = readSensorNode(3, MainActivity.allNodeSnapshots())!!.quaternionWxyz.toList()
        fun cube() = ((NativeEngine.settings["ogre.cubeQuaternion"] as List<*>)[0] as FloatArray).toList()
        assertTrue(Screen.runUntil(1_000) { cube().zip(pose).all { (a, b) -> abs(a - b) < 1e-4f } })

        Screen.click(activity, "Shut down")
        assertTrue(Screen.runUntil(3_000) { row("Left lower leg") == null && "5/15" in Screen.texts(activity) })
        assertTrue(sent(0x81, 3))
        assertTrue(row("Chest") != null && "Online (5)" in Screen.texts(activity))
    }

    @Test
    fun shuttingDownAllTrackersAfterTheConfirmationTakesThemOffline() {
        start()
        Screen.click(activity, "Shut down all")
        Screen.click(activity, "关闭")
        assertTrue(activity.isFinishing)
        assertTrue(Screen.runUntil(1_000) { sent(0x81, 0xFF) })
        assertTrue(Screen.runUntil(3_000) { MainActivity.allNodeSnapshots()!!.none { it != 0f } })
    }

    @Test
    fun magneticLevelsCompareEachTrackerWithTheTrimmedMeanOfTheOthers() {
        val readings = IntArray(15) { -1 }
        mapOf(0 to 48, 1 to 48, 2 to 48, 3 to 48, 4 to 48, 7 to 60, 9 to 20).forEach { (id, value) -> readings[id] = value }
        // Node 9 reads but is not online (not in the mask); node 8 is online without a reading.
        val levels = magneticLevels(0x19F, readings)
        assertEquals(MagneticLevel.NORMAL, levels[0])
        assertEquals(MagneticLevel.DANGER, levels[7])
        assertNull(levels[8])
        assertNull(levels[9])

        // With eight or more online, the feet (5, 6) stay out of the reference and its extremes are dropped.
        val many = intArrayOf(50, 50, 50, 50, 55, 80, 80, 50, 50, -1, -1, -1, -1, -1, -1)
        val trimmed = magneticLevels(0x1FF, many)
        assertEquals(listOf(MagneticLevel.NORMAL, MagneticLevel.WARNING, MagneticLevel.DANGER), listOf(trimmed[0], trimmed[4], trimmed[5]))
    }
}
