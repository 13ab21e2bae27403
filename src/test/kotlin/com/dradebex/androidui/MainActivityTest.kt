/*
 * Exercises the main shell's navigation under Robolectric with a launched MainActivity, a running
 * UsbCaptureService and a plugged-in UsbReceiverStandIn. Start waits until the node counter reads
 * 6/15 before any test runs. Helpers read the UI through Screen's semantics nodes: page() names
 * the dashboard page inside the window, title() finds the open panel from the text before its "×",
 * and tab() scrolls the bottom tab row. swipe and touch inject raw MotionEvents into the decor
 * view. The tests cover panels, outgoing intents, the log panel, page changes, the preview's
 * double tap, Back's layer order and cancelling the shutdown dialog.
 */
package com.dradebex.androidui

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The Blue shell from the app's start: tabs and top bar open their panels, the dashboard's pages, Back, the shutdown confirmation. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<UsbCaptureService>
    private lateinit var receiver: UsbReceiverStandIn

    @Before
    fun start() {
        activity = Screen.launch()
        service = Screen.startService()
        receiver = UsbReceiverStandIn(activity).also { it.plugIn() }
        // Setup fails unless six of fifteen trackers are reported within 5 s; the dashboard tests
        // click on that counter text.
        assertTrue(Screen.runUntil(5_000) { "6/15" in Screen.texts(activity) })
    }

    @After
    fun stop() {
        receiver.unplug()
        service.destroy()
    }

    // The texts laid out inside the window: the pages not shown are parked outside the clipped page column.
    private fun shown(): List<String> = Screen.nodes(activity).filter { !it.boundsInRoot.isEmpty }.flatMap(Screen::labels)

    /**
     * Keeps only the three page headings, so the result is a one-item list when exactly one page
     * is in view.
     */
    private fun page(): List<String> = shown().filter { it in listOf("Quick controls", "Scene settings", "Tracker information") }

    // The open panel's title, shown beside its close button.
    private fun title(): String? = Screen.texts(activity).let { texts -> texts.indexOf("×").takeIf { it > 0 }?.let { texts[it - 1] } }

    // The bottom tabs scroll between arrows: Home sits at the start.
    private fun tab(label: String) {
        // Makes up to six arrow clicks, Previous when heading for Home and Next otherwise, and
        // stops clicking as soon as the label is on screen.
        repeat(6) { if (label !in Screen.texts(activity)) Screen.click(activity, if (label == "Home") "Previous" else "Next") }
        Screen.click(activity, label)
    }

    private fun back() {
        // Sends Back through the dispatcher, the path a system Back takes, then runs 500 ms so the
        // UI settles.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.run(500)
    }

    /**
     * Every event of one gesture shares the same down time, and the event time is the current
     * uptime.
     */
    private fun touch(down: Long, action: Int, x: Float, y: Float) =
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    // A finger drawn across the page column's title row (y 245 of the 320 x 470 window).
    private fun swipe(fromX: Float, toX: Float) {
        // The down time is taken once, so ACTION_DOWN, the moves and ACTION_UP form a single
        // gesture.
        val down = SystemClock.uptimeMillis()
        touch(down, MotionEvent.ACTION_DOWN, fromX, 245f)
        // Ten moves 16 ms apart, spread evenly from fromX to toX; from 250 to 50 they land at 230,
        // 210 and so on down to 50.
        for (step in 1..10) {
            Screen.run(16)
            touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, 245f)
        }
        touch(down, MotionEvent.ACTION_UP, toX, 245f)
        Screen.run(500)
    }

    @Test
    fun eachTabAndTopBarButtonOpensItsPanelAndHomeReturns() {
        // linkedMapOf keeps insertion order, so panels open in the listed order; each label is
        // paired with a text its panel shows.
        val panels = linkedMapOf(
            "Control" to "Motion smoothing", "Output" to "WebSocket output", "Skeleton" to "Original skeleton height",
            "Retarget" to "Thigh compensation", "Log" to "Live event log", "Recording" to "Motion recording",
            "Help" to "Docs", "Settings" to "Hardware",
        )
        for ((label, content) in panels) {
            // Help and Settings are top-bar buttons and are clicked directly; the rest are bottom
            // tabs reached through tab().
            if (label == "Help" || label == "Settings") Screen.click(activity, label) else tab(label)
            assertEquals(label, title())
            assertTrue(label, content in Screen.texts(activity))
            // Home must close the panel and show Quick controls, so each pass starts from the same
            // state.
            tab("Home")
            assertNull(title())
            assertEquals(listOf("Quick controls"), page())
        }
    }

    @Test
    fun helpOpensTheDocsShowsTheVersionAndChecksForUpdates() {
        Screen.click(activity, "Help")
        Screen.click(activity, "Docs")
        // nextStartedActivity removes the intent from Robolectric's queue, so the following check
        // sees only the store intent.
        assertEquals(Uri.parse("https://docs.example"), shadowOf(activity).nextStartedActivity.data)
        // The version row is the update check: it opens this app's store page.
        Screen.click(activity, BuildConfig.VERSION_NAME)
        // The store URI is built from the build's application id, so it matches in every variant.
        assertEquals("market://details?id=${BuildConfig.APPLICATION_ID}", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(Screen.texts(activity).toString(), "Check for software updates requested" in Screen.texts(activity))
    }

    @Test
    fun logPanelShowsTheLatestEventAndClearEmptiesIt() {
        tab("Log")
        // The newest entry at the moment the panel opens; the panel shows its localized form,
        // hence localize below.
        val latest = AppKeyLog.entries.value.last()
        // The list follows the latest event.
        assertTrue(Screen.runUntil(3_000) { BlueLegacyText.localize(activity, latest.message) in Screen.texts(activity) })
        // Clear empties AppKeyLog itself, not just the list, and the panel falls back to its
        // waiting text.
        Screen.click(activity, "Clear")
        assertTrue(AppKeyLog.entries.value.isEmpty())
        assertTrue("Waiting for app events…" in Screen.texts(activity))
    }

    @Test
    fun dashboardPagesChangeByTheNodeButtonTheSceneButtonHomeSwipesAndBack() {
        assertEquals(listOf("Quick controls"), page())
        // Tapping the node counter switches between Quick controls and Tracker information.
        Screen.click(activity, "6/15")
        assertEquals(listOf("Tracker information"), page())
        Screen.click(activity, "6/15")
        assertEquals(listOf("Quick controls"), page())
        // ≡ opens Scene settings, and the Home tab brings Quick controls back.
        Screen.click(activity, "≡")
        assertEquals(listOf("Scene settings"), page())
        tab("Home")
        assertEquals(listOf("Quick controls"), page())
        // A right-to-left swipe moves on to Tracker information, and the reverse swipe returns.
        swipe(250f, 50f)
        assertEquals(listOf("Tracker information"), page())
        swipe(50f, 250f)
        assertEquals(listOf("Quick controls"), page())
        Screen.click(activity, "≡")
        // Back from Scene settings returns to Quick controls rather than leaving the app.
        back()
        assertEquals(listOf("Quick controls"), page())
    }

    @Test
    fun doubleTapOnThePreviewRecentersItsCamera() {
        // Removed first, so the key can only come from the double tap below.
        NativeEngine.settings.remove("ogre.cameraRecenter")
        // Flattens the view tree depth-first, starting with the view itself.
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views)?.toList() ?: emptyList())
        // single() fails if the window holds no SurfaceView or more than one.
        val preview = views(activity.window.decorView).filterIsInstance<SurfaceView>().single()
        val at = IntArray(2).also(preview::getLocationInWindow)
        // Two taps at the preview's centre in window coordinates, each held 50 ms with 100 ms
        // between them, well within the platform's default double-tap timeout.
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            touch(down, MotionEvent.ACTION_DOWN, at[0] + preview.width / 2f, at[1] + preview.height / 2f)
            Screen.run(50)
            touch(down, MotionEvent.ACTION_UP, at[0] + preview.width / 2f, at[1] + preview.height / 2f)
            Screen.run(100)
        }
        assertTrue(NativeEngine.settings.containsKey("ogre.cameraRecenter"))
    }

    @Test
    fun backClosesTheTopLayerFirst() {
        // Stacks three layers on the Quick controls page: the Tracker information page, the
        // Control panel and then the Double tap page.
        Screen.click(activity, "6/15")
        tab("Control")
        // The control panel's double-tap row (the home card of the same name comes first) opens the tap page over it.
        Screen.nodes(activity).last { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && "Double tap" in node.children.flatMap(Screen::labels)
        }.config[SemanticsActions.OnClick].action!!.invoke()
        // The click runs through the semantics action directly, without hit testing, and the 500
        // ms run lets the page open.
        Screen.run(500)
        assertEquals("Double tap", title())
        // Each Back closes only the topmost layer: first Double tap, then Control, then the
        // Tracker information page.
        back()
        assertEquals("Control", title())
        back()
        assertNull(title())
        assertEquals(listOf("Tracker information"), page())
        back()
        assertEquals(listOf("Quick controls"), page())
        assertFalse(activity.isFinishing)
        // With nothing left to close, Back leaves the app.
        back()
        // The activity finishes only on the Back after every layer is closed.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shutdownConfirmationOpensFromTheQuickControlsAndCancelClosesIt() {
        Screen.click(activity, "Shut down all")
        assertTrue("要强制关闭 Blue 吗？" in Screen.texts(activity))
        // Cancel closes the dialog and leaves the app running.
        Screen.click(activity, "取消")
        assertFalse("要强制关闭 Blue 吗？" in Screen.texts(activity))
        assertFalse(activity.isFinishing)
        // Byte 2 of each command frame is its type, so no shutdown frame may have been sent to the
        // receiver.
        assertTrue(receiver.commands.none { it[2] == NativeEngine.TYPE_SHUTDOWN.toByte() })
        // All six trackers must still be online after cancelling.
        assertEquals(6, receiver.online.size)
    }
}
