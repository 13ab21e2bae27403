/*
 * Writes each reported Rect into the shared roomInputBounds state, replacing any earlier bounds.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class RoomInputBoundsUpdater(
    private val roomInputBounds: MutableState<Rect?>,
) : (Rect) -> Unit {
    override fun invoke(bounds: Rect) {
        roomInputBounds.value = bounds
    }
}
