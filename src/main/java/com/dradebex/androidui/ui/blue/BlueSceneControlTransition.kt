/*
 * Shows three dashboard pages in one custom layout and slides horizontally between them whenever
 * the page argument changes. A LaunchedEffect records the page being left and the page being
 * entered, then animates a progress value from 0 to 1 over 260 ms. The layout's placement step
 * reads that progress to offset the two pages. In compact portrait a horizontal swipe calls
 * onPage, and the slide only starts once the caller passes the new page back in.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun BlueSceneControlTransition(
    modifier: Modifier,
    page: BlueDashboardPage,
    compactPortrait: Boolean,
    onPage: (BlueDashboardPage) -> Unit,
    controls: @Composable () -> Unit,
    scene: @Composable () -> Unit,
    nodes: @Composable () -> Unit,
) {
    // committed is the page being shown and previous is the page being left; both start at the
    // initial page, so no slide runs on first composition.
    val committed = remember { mutableStateOf(page) }
    val previous = remember { mutableStateOf(page) }
    // A value of 1 means the transition is finished.
    val progress = remember { Animatable(1f) }
    LaunchedEffect(page) {
        // Skips launches where nothing changed, such as the first launch.
        if (page == committed.value) return@LaunchedEffect
        previous.value = committed.value
        committed.value = page
        // Snapping to 0 restarts the slide from its beginning; if a slide was still running, the
        // restarted effect has already cancelled it.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(260))
    }
    // Keyed on page and compactPortrait so the handler restarts and never compares against a stale
    // page.
    val swipe = modifier.clipToBounds().pointerInput(page, compactPortrait) {
        if (!compactPortrait || page == BlueDashboardPage.SCENE) return@pointerInput
        // Touches within 24 dp of either side are ignored, and a swipe needs 64 dp of net
        // horizontal travel.
        val edge = 24.dp.toPx()
        val threshold = 64.dp.toPx()
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Ignore touches starting in the screen edge zones
            if (!(down.position.x >= edge) || !(down.position.x <= size.width - edge)) {
                return@awaitEachGesture
            }
            var total = 0f
            // total starts with the movement past touch slop; a null result means the gesture
            // ended before slop was reached.
            val dragStart = awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
                total = overSlop
                change.consume()
            } ?: return@awaitEachGesture
            val completed = horizontalDrag(dragStart.id) { change ->
                total += change.positionChange().x
                change.consume()
            }
            // Example: an 80 dp left swipe gives total -80 dp, which is at most -64 dp, so
            // controls switches to nodes.
            if (completed && total <= -threshold && page == BlueDashboardPage.CONTROLS) {
                onPage(BlueDashboardPage.NODES)
            } else if (completed && total >= threshold && page == BlueDashboardPage.NODES) {
                onPage(BlueDashboardPage.CONTROLS)
            }
        }
    }
    Layout(
        modifier = swipe,
        measurePolicy = MeasurePolicy { measurables, constraints ->
            val childConstraints = if (compactPortrait) constraints.copy(minHeight = 0) else constraints
            val measured = measurables.mapIndexed { index, measurable ->
                measurable.measure(
                    if (index == 0) childConstraints
                    else Constraints.fixed(constraints.maxWidth, constraints.maxHeight),
                )
            }
            layout(constraints.maxWidth, constraints.maxHeight) {
                // 1 when moving to a page with a higher ordinal.
                val direction = if (committed.value.ordinal > previous.value.ordinal) 1 else -1
                measured.forEachIndexed { index, placeable ->
                    // Incoming page slides in, outgoing slides out, all others are parked off-screen
                    val x = when (index) {
                        // Example: width 1000, moving from ordinal 0 to 2, progress 0.25 places
                        // the entering page at 750 and the leaving page at -250; when both pages
                        // are equal the first branch wins with x 0.
                        committed.value.ordinal -> (direction * constraints.maxWidth * (1f - progress.value)).roundToInt()
                        previous.value.ordinal -> (-direction * constraints.maxWidth * progress.value).roundToInt()
                        else -> constraints.maxWidth * 2
                    }
                    // placeRelative mirrors x in right-to-left layouts.
                    placeable.placeRelative(x, 0)
                }
            }
        },
        content = {
            Box(if (page == BlueDashboardPage.CONTROLS) Modifier else Modifier.clearAndSetSemantics { }) { controls() }
            Box(if (page == BlueDashboardPage.SCENE) Modifier else Modifier.clearAndSetSemantics { }) { scene() }
            Box(if (page == BlueDashboardPage.NODES) Modifier else Modifier.clearAndSetSemantics { }) { nodes() }
        },
    )
}
