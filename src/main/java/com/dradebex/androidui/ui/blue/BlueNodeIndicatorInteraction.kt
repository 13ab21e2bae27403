/*
 * Computes where a node indicator's cube is drawn and turns a tap on that cube or its label into a
 * callback. blueNodeCubeBounds supplies the cube geometry, and the modifier's pointer handler
 * checks it both on press and on release. Each gesture is watched in the Initial pass without
 * consuming events. A tap is cancelled if a second pointer appears, if the pointer moves beyond
 * touch slop, or if it is held past the long-press timeout.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/**
 * Example: for 200x100 px at density 2, margin is min(16, 10) = 10 and reservedBottom is min(36,
 * 20) = 20. cubeSide is min(128, 180, 70) = 70, so the result is Rect(10, 10, 80, 80).
 */
fun blueNodeCubeBounds(size: IntSize, density: Float): Rect {
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    // A zero or negative dimension yields Rect.Zero instead of negative geometry.
    if (width <= 0f || height <= 0f) return Rect.Zero

    val margin = min(8f * density, min(width, height) * 0.1f)
    val reservedBottom = min(18f * density, height * 0.2f)
    // The floor of 1 keeps the side positive when the margins and reserved strip use up all the
    // space.
    val cubeSide = max(1f, min(64f * density, min(width - margin * 2f, height - reservedBottom - margin)))
    val top = height - reservedBottom
    return Rect(
        left = margin,
        top = top - cubeSide,
        right = margin + cubeSide,
        bottom = top,
    )
}

@Composable
fun Modifier.blueNodeIndicatorTap(
    enabled: Boolean,
    labelSize: IntSize,
    onTap: () -> Unit,
): Modifier {
    val density = LocalDensity.current.density
    // The pointerInput block restarts only when its keys change, so it reads the latest onTap
    // through this state.
    val currentOnTap = rememberUpdatedState(onTap)
    return pointerInput(enabled, labelSize, density) {
        // When disabled, the handler returns at once and every event passes through untouched.
        if (!enabled) return@pointerInput

        val touchSlop = viewConfiguration.touchSlop
        val longPressTimeout = viewConfiguration.longPressTimeoutMillis

        // The tap area is the cube plus the label drawn along the bottom-left edge.
        fun isTapTarget(position: Offset): Boolean {
            // size is read on each call, so the hit test follows the current layout.
            val cubeRect = blueNodeCubeBounds(size, density)
            val labelStartX = 8f * density
            val labelRect = Rect(
                left = labelStartX,
                top = size.height.toFloat() - 4f * density - labelSize.height,
                right = labelStartX + labelSize.width,
                bottom = size.height.toFloat() - 4f * density,
            )
            return position in cubeRect || position in labelRect
        }

        awaitEachGesture {
            // With requireUnconsumed = false, a press already consumed by another handler still
            // starts tracking.
            val start = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var eligible = isTapTarget(start.position)

            eventLoop@ while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.size > 1) {
                    eligible = false
                }
                // If the starting pointer is missing from the event, the gesture ends without a
                // tap.
                val change = event.changes.firstOrNull { it.id == start.id } ?: break@eventLoop
                val travelled = change.position - start.position
                // Squared distance is compared with squared slop, so no square root is needed.
                val movement = travelled.x * travelled.x + travelled.y * travelled.y
                if (movement > touchSlop * touchSlop ||
                    change.uptimeMillis - start.uptimeMillis > longPressTimeout
                ) {
                    eligible = false
                }
                if (!change.pressed) {
                    // The release must also land inside the tap area, so dragging out of it
                    // cancels the tap.
                    if (eligible && event.type == PointerEventType.Release && isTapTarget(change.position)) {
                        currentOnTap.value.invoke()
                    }
                    break@eventLoop
                }
            }
        }
    }
}
