/*
 * Draws a thin relative-drag slider on a Compose Canvas and a chevron button for stepping.
 * RelativeFineSlider does not hold its own value. It reads the caller's value, turns horizontal
 * drag distance into whole steps added to the value seen at touch-down, snaps the result and
 * reports it through onChange. A tap without a drag only calls onSelect. Vertical movement, or a
 * pointer another handler already consumed, ends the gesture without consuming it.
 * SkeletonFineSlider feeds a SkeletonParameterSpec into RelativeFineSlider, and
 * adaptiveFineStepDistance sets the pixels per step when adaptive mode is on.
 */
package com.dradebex.androidui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUi
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Returns the drag distance per step that makes the whole range span the track, never below
 * minimumDistance. For example, travel 300px, range 10 and step 0.5 give 300 * 0.05 = 15px.
 * Non-finite or non-positive inputs fall back to minimumDistance, so the caller never divides by
 * zero or NaN.
 */
internal fun adaptiveFineStepDistance(
    trackTravel: Float,
    rangeSize: Float,
    step: Float,
    minimumDistance: Float
): Float {
    if (!trackTravel.isFinite() || !rangeSize.isFinite() || !step.isFinite()) return minimumDistance
    if (trackTravel <= 0f || rangeSize <= 0f || step <= 0f) return minimumDistance
    return (trackTravel * (step / rangeSize)).coerceAtLeast(minimumDistance)
}

@Composable
internal fun SkeletonFineSlider(
    spec: SkeletonParameterSpec,
    value: Float,
    selected: Boolean,
    label: String,
    onSelect: () -> Unit,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // spec.index keys the pointer handler, so switching parameters restarts the gesture loop.
    // Adaptive mode and ticks keep their defaults here, so each step takes a fixed 4dp of drag.
    RelativeFineSlider(
        key = spec.index,
        range = spec.minimum..spec.maximum,
        step = spec.step,
        snap = spec::snapToStep,
        value = value,
        selected = selected,
        label = label,
        onSelect = onSelect,
        onChange = onChange,
        modifier = modifier
    )
}

@Composable
fun RelativeFineSlider(
    key: Any,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    snap: (Float) -> Float,
    value: Float,
    selected: Boolean,
    label: String,
    onSelect: () -> Unit,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    adaptive: Boolean = false,
    tickCount: Int = 0
) {
    // The gesture coroutine restarts only when key, range, step or adaptive change, so it reads
    // the value and callbacks through these holders to see their latest versions.
    val latestValue = rememberUpdatedState(value)
    val latestOnSelect = rememberUpdatedState(onSelect)
    val latestOnChange = rememberUpdatedState(onChange)
    val latestSnap = rememberUpdatedState(snap)
    val tokens = BlueUi.colors
    val accent = skeletonAccentColor()
    val inactive = tokens.muted.copy(alpha = 0.70f)
    val rail = tokens.muted.copy(alpha = 0.32f)
    val semantics = modifier
        .height(36.dp)
        .semantics(mergeDescendants = false) {
            contentDescription = label
            progressBarRangeInfo = ProgressBarRangeInfo(value, range)
            // Accessibility path: the target is snapped, the slider is selected, and onChange
            // fires only if the snapped value differs from the current one.
            setProgress { target ->
                val snapped = latestSnap.value(target)
                latestOnSelect.value()
                if (snapped != latestValue.value) latestOnChange.value(snapped)
                true
            }
        }
    Canvas(
        modifier = semantics.pointerInput(key, range, step, adaptive) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                val startPosition = down.position
                // Steps are measured from the touch-down value and position on every event rather
                // than added up, so rounding cannot drift during a long drag.
                val initialValue = latestValue.value
                var lastValue = initialValue
                var dragging = false
                var verticalVerdict = false
                val touchSlop = viewConfiguration.touchSlop
                val minimumDistance = 4.dp.toPx()
                val stepDistance = if (adaptive) {
                    // The 8dp taken off the width matches the 4dp padding that the drawing code
                    // leaves at each end of the track.
                    adaptiveFineStepDistance(
                        trackTravel = (size.width.toFloat() - 8.dp.toPx()).coerceAtLeast(0f),
                        rangeSize = range.endInclusive - range.start,
                        step = step,
                        minimumDistance = minimumDistance
                    )
                } else {
                    minimumDistance
                }
                while (true) {
                    val event = awaitPointerEvent()
                    // If the original pointer no longer appears in the event, the gesture ends.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    val offset = change.position - startPosition
                    // The decision is made once, after movement first passes touch slop. A
                    // horizontal-dominant move that is still unconsumed starts a drag. Anything
                    // else, including a consumed horizontal move, sets verticalVerdict, which ends
                    // the loop without consuming so a parent can scroll.
                    if (!dragging && !verticalVerdict &&
                        (abs(offset.x) > touchSlop || abs(offset.y) > touchSlop)
                    ) {
                        if (abs(offset.x) > abs(offset.y) && !change.isConsumed) {
                            latestOnSelect.value()
                            dragging = true
                        } else {
                            verticalVerdict = true
                        }
                    }
                    if (dragging) {
                        // Example: initial value 1.0, step 0.1, stepDistance 4px and offset.x 10px
                        // give 10 / 4 = 2.5, which roundToInt makes 3, so snap receives 1.3. A
                        // leftward drag gives negative steps.
                        val nextValue = latestSnap.value(
                            initialValue + (offset.x / stepDistance).roundToInt() * step
                        )
                        if (nextValue != lastValue) {
                            latestOnChange.value(nextValue)
                            lastValue = nextValue
                        }
                        // While dragging, every change is consumed so ancestors do not also react
                        // to the movement.
                        change.consume()
                    }
                    if (!change.pressed) {
                        // A release with no drag, no vertical verdict and no outside consumption
                        // counts as a tap.
                        if (!dragging && !verticalVerdict && !change.isConsumed) latestOnSelect.value()
                        break
                    }
                    if (verticalVerdict) break
                }
            }
        }
    ) {
        val horizontalPadding = 4.dp.toPx()
        val endX = size.width - horizontalPadding
        val centerY = size.height / 2f
        // Example: range 0..10 and value 2.5 give 0.25, which places the thumb a quarter of the
        // way along the padded track. Out-of-range values are pinned to the ends.
        val normalized = ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
        val valueX = horizontalPadding + (endX - horizontalPadding) * normalized
        drawLine(
            rail,
            Offset(horizontalPadding, centerY),
            Offset(endX, centerY),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The filled segment is skipped at the start, so a round-capped stub is not drawn when the
        // value is at minimum.
        if (valueX > horizontalPadding) {
            drawLine(
                if (selected) accent else inactive,
                Offset(horizontalPadding, centerY),
                Offset(valueX, centerY),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
        if (tickCount > 1) {
            for (index in 0 until tickCount) {
                // Ticks include both ends. With tickCount 5 they sit at 0, 25, 50, 75 and 100
                // percent of the track. Ticks at or left of the thumb take the accent colour only
                // while the slider is selected.
                val tickX = horizontalPadding + (endX - horizontalPadding) * index / (tickCount - 1)
                drawCircle(
                    color = if (selected && tickX <= valueX) accent else inactive,
                    radius = 2.dp.toPx(),
                    center = Offset(tickX, centerY)
                )
            }
        }
        if (selected) {
            // The thumb dot is drawn only for the selected slider.
            drawCircle(accent, radius = 5.dp.toPx(), center = Offset(valueX, centerY))
        }
    }
}

@Composable
fun SkeletonStepButton(
    forward: Boolean,
    fast: Boolean,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val label = blueLocalizedText(description)
    val glyphColor = if (enabled) BlueUi.colors.muted else BlueUi.colors.muted.copy(alpha = 0.28f)
    // A 32 by 36dp touch target whose height matches the slider's 36dp row.
    Box(
        modifier = Modifier
            .width(32.dp)
            .height(36.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(width = if (fast) 16.dp else 10.dp, height = 14.dp)) {
            val center = size.height / 2f
            val count = if (fast) 2 else 1
            val glyphWidth = 5.dp.toPx()
            val gap = 5.dp.toPx()
            // With two chevrons the group is 5 + 5 = 10dp wide. Inside the 16dp canvas it starts
            // at 3dp, so the pair is centred and the chevrons sit edge to edge.
            val groupWidth = glyphWidth + gap * (count - 1)
            val start = (size.width - groupWidth) / 2f
            repeat(count) { index ->
                val x = start + gap * index
                // Swapping left and right puts the chevron's apex on the right for forward and on
                // the left for backward. The two lines below meet at that apex at the vertical
                // centre.
                val left = if (forward) x else x + glyphWidth
                val right = if (forward) x + glyphWidth else x
                drawLine(glyphColor, Offset(left, center - 3.5.dp.toPx()), Offset(right, center), 1.4.dp.toPx(), StrokeCap.Round)
                drawLine(glyphColor, Offset(right, center), Offset(left, center + 3.5.dp.toPx()), 1.4.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}
