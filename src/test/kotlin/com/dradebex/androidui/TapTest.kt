/*
 * Tests double-tap rules, with start first draining pending tap events, clearing test-only mode,
 * bringing up the activity, service and receiver, and waiting for "6/15". The first test stores a
 * configuration and follows it to the receiver's commands, the tap page's tile flash and the OSC
 * switch. The other tests call TapOrderedRuleRunner, TapEvents, TapAppliedConfigurations and the
 * service's tapRuleStillValid directly. GraphicsMode NATIVE makes drawing the decor view produce
 * real pixels, which tilePixel reads.
 */
package com.dradebex.androidui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** Double-tap shortcuts from the start: a stored rule reaches the trackers and a tap runs it; on the open tap page it only flashes its tile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TapTest {
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    /**
     * Nullable because only the first test plugs a receiver; stop unplugs through ?.
     */
    private var receiver: UsbReceiverStandIn? = null

    private fun start() {
        // Drains tap events left by earlier tests so none is handled in this one.
        NativeEngine.consumeTapEvents()
        UsbCaptureService.tapTestOnly = false
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        // Fails the test unless the counter reads 6/15 within 5 s.
        assertTrue(Screen.runUntil(5_000) { "6/15" in Screen.texts(activity) })
    }

    @After
    fun stop() {
        receiver?.unplug()
        // Only tests that built a service destroy it; the last test builds one without start.
        if (::service.isInitialized) service.destroy()
        UsbCaptureService.tapTestOnly = false
    }

    /**
     * The first node labelled "VRChat OSC output" that carries a toggle state gives the switch's
     * state.
     */
    private fun osc() = Screen.nodes(activity).first { "VRChat OSC output" in Screen.labels(it) && it.config.contains(SemanticsProperties.ToggleableState) }
        .config[SemanticsProperties.ToggleableState]

    // A pixel of the tracker's tile, above its number.
    private fun tilePixel(id: String): Int {
        // single() requires exactly one clickable showing the tracker's id.
        val bounds = Screen.clickables(activity, id).single().boundsInWindow
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Horizontal centre, one fifth of the way down the tile.
        return bitmap.getPixel(bounds.center.x.toInt(), (bounds.top + bounds.height * 0.2f).toInt())
    }

    @Test
    fun aTappedTrackerRunsItsRuleButOnlyReachesTheTilesWhileTheTapPageIsOpen() {
        start()
        // Trackers 1 and 7 take double taps; only 1 has a rule.
        val rule = TapRule("leg", 1, TapAction.OSC_TOGGLE)
        // Fifteen tracker configurations, with only 1 and 7 enabled.
        TapAssignmentStore(activity).save(TapConfiguration(nodes = List(15) { TapNodeConfiguration(enabled = it == 1 || it == 7) }, rules = listOf(rule)))
        Screen.run(500)
        // Kept to check later, by identity, that a tap on the tap page or on tracker 7 publishes
        // no new feedback.
        val feedback = UsbCaptureService.tapFeedback.value
        // Each tracker hears its setting through its own mask bit (1: 0x0002, on).
        assertTrue(receiver!!.commands.any { it[2] == 0x82.toByte() && it[5] == 2.toByte() && it[6] == 0.toByte() && it[7] == 1.toByte() })

        // On the open tap page the tap only reaches the page's tiles.
        Screen.press(Screen.clickables(activity, "Double tap").first())
        Screen.press(Screen.clickables(activity, "Double tap").last())
        Screen.run(1_000)
        // The tile's pixel before any tap, to compare against.
        val still = tilePixel("01")
        receiver!!.doubleTap(1)
        // The flash passes within a few frames, and Robolectric runs a whole animation at once: one task at a time.
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 600 single tasks, 5 ms apart, until the pixel changes. runCatching keeps a failing
        // task from ending the loop.
        assertTrue((1..600).any { Thread.sleep(5); runCatching(looper::runOneTask); tilePixel("01") != still })
        Screen.run(1_000)
        // A second later the flash is gone and no feedback was published.
        assertEquals(still, tilePixel("01"))
        assertSame(feedback, UsbCaptureService.tapFeedback.value)

        // Going back leaves the tap page, so taps run rules again.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.run(500)
        assertEquals(ToggleableState.On, osc())
        // Tracker 7 is enabled but has no rule, so its tap changes neither the switch nor the
        // feedback.
        receiver!!.doubleTap(7)
        Screen.run(1_000)
        assertEquals(ToggleableState.On, osc())
        assertSame(feedback, UsbCaptureService.tapFeedback.value)
        // Tracker 1's rule turns the OSC output off, shows its message and publishes feedback
        // naming tracker 1.
        receiver!!.doubleTap(1)
        assertTrue(Screen.runUntil(2_000) { osc() == ToggleableState.Off })
        assertTrue("Tracker 1 double tap: Toggle VRChat OSC output" in Screen.texts(activity))
        assertEquals(listOf(1), UsbCaptureService.tapFeedback.value?.nodes)
    }

    @Test
    fun rulesRunOneAtATimeInOrderAndInvalidBusyOrThrowingOnesAreSkipped() {
        val log = ArrayList<String>()
        val posted = ArrayList<() -> Unit>()
        val completions = ArrayList<() -> Unit>()
        var current = ""
        // Five rules a to e on tracker 7. valid records the rule it checks and rejects b; busy
        // holds while c is current; submit throws for d. Posted steps and completion callbacks are
        // collected, so the test runs them by hand.
        TapOrderedRuleRunner(
            "abcde".map { TapRule(it.toString(), 7, TapAction.RESET_ORIGIN) },
            valid = { current = it.id; it.id != "b" },
            busy = { current == "c" },
            skippedBusy = { log += "busy ${it.id}" },
            failed = { rule, _ -> log += "failed ${rule.id}" },
            post = { posted += it },
            submit = { rule, done ->
                log += rule.id
                if (rule.id == "d") error("refused")
                completions += done
            },
        ).start()
        // Only a is submitted until its completion is called.
        assertEquals(listOf("a"), log)
        // The next rule waits for the first one's completion, however often it is called.
        completions[0]()
        completions[0]()
        // Calling the completion twice posts only one next step.
        assertEquals(1, posted.size)
        posted[0]()
        // That step skips b silently because it is invalid, logs c as busy, and submits d, whose
        // throw is reported as a failure.
        assertEquals(listOf("a", "busy c", "d", "failed d"), log)
        // After the failure the next step is posted, not run at once; running it submits e.
        posted[1]()
        assertEquals(listOf("a", "busy c", "d", "failed d", "e"), log)
    }

    @Test
    fun onlyEnabledTrackersWithAnActionMatchAndOnlyAcceptedSettingsCountAsCurrent() {
        val rules = listOf(TapRule("c", 7, TapAction.OSC_TOGGLE), TapRule("n", 1, TapAction.NONE), TapRule("w", 0, TapAction.CALIBRATE_POSE))
        val configuration = TapConfiguration(nodes = List(15) { TapNodeConfiguration(enabled = it == 1 || it == 7) }, rules = rules)
        // With every bit of -1 set, only rule c matches: n has no action and w's tracker 0 is not
        // enabled.
        assertEquals(listOf(rules[0]), TapEvents.matchingRules(-1, configuration))
        // Clearing only the bit with value 4 from that mask leaves no rule matching.
        assertEquals(emptyList<TapRule>(), TapEvents.matchingRules(-1 xor 4, configuration))
        // A tracker whose settings change loses its pending taps; a rule change drops them all.
        val changed = configuration.copy(nodes = configuration.nodes.mapIndexed { id, node -> if (id == 1) node.copy(enabled = false) else node })
        // Only tracker 1 changed, so the pending event for 7 survives and the one for 1 is
        // dropped.
        val kept = TapEvents.retainUnaffected(-1, configuration, changed)
        assertTrue(TapEvents.contains(kept, 7) && !TapEvents.contains(kept, 1))
        assertEquals(0, TapEvents.retainUnaffected(-1, configuration, configuration.copy(rules = rules.take(1))))

        val applied = TapAppliedConfigurations()
        val sent = ArrayList<Int>()
        // apply returns the trackers whose setting was not accepted: the sender refuses 7, so [7]
        // comes back and 7 is not current.
        assertEquals(listOf(7), applied.apply(configuration) { id, _ -> sent += id; id != 7 })
        assertFalse(applied.isEnabledAndCurrent(7, configuration))
        sent.clear()
        // A second apply sends only tracker 7, the one not yet current. It is accepted this time,
        // so nothing is returned.
        assertEquals(emptyList<Int>(), applied.apply(configuration) { id, _ -> sent += id; true })
        assertEquals(listOf(7), sent)
        assertTrue(applied.isEnabledAndCurrent(7, configuration))
        // Tracker 1 is not enabled under the changed configuration, so it is not current.
        assertFalse(applied.isEnabledAndCurrent(1, changed))
    }

    @Test
    fun aRuleInFlightLapsesWhenItsEpochRuleOrTrackerChangesOrTheTapPageOpens() {
        // The service is created without a start command or an activity.
        service = Robolectric.buildService(UsbCaptureService::class.java).create()
        val running = service.get()
        val rule = TapRule("c", 7, TapAction.OSC_TOGGLE)
        val configuration = TapConfiguration(nodes = List(15) { TapNodeConfiguration(enabled = it == 7) }, rules = listOf(rule))
        TapAssignmentStore(running).save(configuration)
        val epoch = running.tapEventEpoch.get()
        // A rule is valid only for the current epoch; the epoch before it has lapsed.
        assertTrue(running.tapRuleStillValid(epoch, rule))
        assertFalse(running.tapRuleStillValid(epoch - 1, rule))
        // Test-only mode, set while the tap page is open, lapses the rule; leaving it makes the
        // rule valid again at the new epoch.
        UsbCaptureService.setTapTestOnly(true)
        Screen.run(100)
        assertFalse(running.tapRuleStillValid(running.tapEventEpoch.get(), rule))
        UsbCaptureService.setTapTestOnly(false)
        Screen.run(100)
        assertTrue(running.tapRuleStillValid(running.tapEventEpoch.get(), rule))
        // Saving the rule with another action lapses the one in flight.
        TapAssignmentStore(running).save(configuration.copy(rules = listOf(rule.copy(action = TapAction.MIRROR_TOGGLE))))
        assertFalse(running.tapRuleStillValid(running.tapEventEpoch.get(), rule))
        // Resetting every tracker to its default configuration also lapses the rule.
        TapAssignmentStore(running).save(configuration.copy(nodes = List(15) { TapNodeConfiguration() }))
        assertFalse(running.tapRuleStillValid(running.tapEventEpoch.get(), rule))
    }
}
