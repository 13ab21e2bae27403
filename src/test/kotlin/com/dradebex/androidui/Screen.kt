package com.dradebex.androidui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Reads and drives the Compose screen of an activity under Robolectric, as a person would. */
object Screen {
    /** Runs the main looper for [millis] of app time, letting background threads run alongside. */
    fun run(millis: Long) {
        resumeComposeDispatcher()
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Runs as [run] does until [done] holds or [millis] have passed; returns whether it holds. */
    fun runUntil(millis: Long, done: () -> Boolean): Boolean {
        var left = millis
        while (left > 0 && !done()) {
            run(100)
            left -= 100
        }
        return done()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(activity: Activity): List<SemanticsNode> {
        resumeComposeDispatcher()
        if (activity !in screens) screens += activity
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Laid out first, as before any frame a person sees: lazy lists compose their items only then.
        windows(activity).flatMap(::roots).forEach {
            it.measureAndLayoutForTest()
            walk(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    /** The texts and content descriptions on screen, in tree order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::labels)

    /** The clickable nodes on screen showing [label] (or holding it in a child), in tree order. */
    fun clickables(activity: Activity, label: String): List<SemanticsNode> = nodes(activity).filter { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && (labels(node) + node.children.flatMap(::labels)).contains(label)
    }

    /** Clicks [node], then lets the screen settle. */
    fun press(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        run(500)
    }

    /** Clicks the first clickable node showing [label] (or holding it in a child), then lets the screen settle. */
    fun click(activity: Activity, label: String) = press(clickables(activity, label).first())

    /** Opens the bottom tab [label], paging the tab rail with "Next" until it shows. */
    fun tab(activity: Activity, label: String) {
        repeat(6) { if (label !in texts(activity)) click(activity, "Next") }
        click(activity, label)
    }

    /** Types [text] into the first text field labelled [label] and presses its IME action (Done). */
    fun type(activity: Activity, label: String, text: String) {
        val node = nodes(activity).first { node -> node.config.getOrNull(SemanticsActions.SetText) != null && label in labels(node) }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        run(100)
        node.config.getOrNull(SemanticsActions.OnImeAction)?.action?.invoke()
        run(500)
    }

    /** Moves the slider labelled [label] to [value] as accessibility services do, then lets the screen settle. */
    fun setProgress(activity: Activity, label: String, value: Float) {
        val node = nodes(activity).first { it.config.getOrNull(SemanticsActions.SetProgress) != null && label in labels(it) }
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        run(500)
    }

    /** Starts MainActivity as the launcher does; its screen is taken down when the next test starts. */
    fun launch(): MainActivity {
        resumeComposeDispatcher()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { screens += it }
    }

    /** Starts the capture service as the app does; one that a test before left running is stopped first. */
    fun startService(): ServiceController<UsbCaptureService> {
        UsbCaptureService.instance?.onDestroy()
        return Robolectric.buildService(UsbCaptureService::class.java).create().startCommand(0, 1)
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A node's own texts and content description. */
    fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    // The activity's window and the dialogs and popups shown over it.
    private fun windows(activity: Activity): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
        fun owner(context: Context?): Context? = if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context
        return (views as List<*>).filterIsInstance<View>().filter { it === activity.window.decorView || owner(it.context) === activity }
    }

    private var application: Any? = null
    private val screens = ArrayList<Activity>()

    // Robolectric empties the main looper and the Choreographer after each test, but Compose's main
    // dispatcher is one per process: if it had a dispatch pending then, it waits for it forever and no
    // effect or recomposition runs in the next tests. Once per test, this posts its dispatch again,
    // after taking down the screens of the tests before, whose effects would run on it too.
    // The Choreographer can be caught the same way: a frame that another thread asked for while the
    // looper was emptied stays scheduled but never comes, so no view is ever laid out and the first
    // traversal's barrier holds back every message. Its frame is scheduled afresh here.
    private fun resumeComposeDispatcher() {
        if (application === RuntimeEnvironment.getApplication()) return
        application = RuntimeEnvironment.getApplication()
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(dispatcher.choreographer, false)
        screens.forEach { (it.window.decorView as ViewGroup).removeAllViews() }
        screens.clear()
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
        dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
    }

    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
