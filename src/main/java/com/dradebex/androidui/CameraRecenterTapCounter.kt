package com.dradebex.androidui

import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * Counts taps for the double-tap that recenters a view: the second tap within the double-tap
 * timeout and within slopPx of the first one completes it.
 */
internal class CameraRecenterTapCounter {
    private var pending = false
    private var lastTimeMs = 0L
    private var lastX = 0f
    private var lastY = 0f

    fun tap(timeMs: Long, x: Float, y: Float, slopPx: Float): Boolean {
        val double = pending &&
            timeMs - lastTimeMs <= ViewConfiguration.getDoubleTapTimeout() &&
            hypot(x - lastX, y - lastY) <= slopPx
        // A completed double tap starts over, so a third tap counts as a new first tap.
        pending = !double
        lastTimeMs = timeMs
        lastX = x
        lastY = y
        return double
    }

    fun reset() {
        pending = false
    }
}
