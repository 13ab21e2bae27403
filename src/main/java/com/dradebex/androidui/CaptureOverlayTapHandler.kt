/*
 * Maps each pointer-down on the overlay to window coordinates and clears focus when the room input
 * is focused and the touch falls outside its stored bounds; it only reads the three shared states.
 */
package com.dradebex.androidui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Dismisses the keyboard when a tap lands outside the focused room input,
 * otherwise leaves the tap event for normal descendants.
 */
internal class CaptureOverlayTapHandler(
    private val focusManager: FocusManager,
    private val overlayCoordinates: MutableState<LayoutCoordinates?>,
    private val roomInputFocused: MutableState<Boolean>,
    private val roomInputBounds: MutableState<Rect?>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        // The Initial pass, without requiring an unconsumed event, sees the touch before children
        // and leaves it unconsumed, so taps still reach them.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val windowPosition = overlayCoordinates.value
            ?.takeIf { coordinates -> coordinates.isAttached }
            ?.localToWindow(down.position)

        // A detached or unknown overlay skips the check, and so do missing bounds.
        if (roomInputFocused.value && windowPosition != null) {
            val bounds = roomInputBounds.value
            if (bounds != null && !bounds.contains(windowPosition)) {
                focusManager.clearFocus()
            }
        }
    }
}
