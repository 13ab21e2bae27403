package com.dradebex.androidui

import kotlin.math.abs
import kotlin.math.cos

internal object AdaptiveCalibrationPolicy {
    /**
     * An empty expected set counts as unavailable, even though containsAll would return true.
     */
    fun expectedNodesAvailable(expected: Set<Int>, alive: Set<Int>): Boolean =
        expected.isNotEmpty() && alive.containsAll(expected)

    /**
     * Whether a tracker turned by at most the stillness angle between two wxyz quaternions. q and -q
     * are the same orientation, so the dot product counts by its absolute value.
     */
    fun withinAngle(from: FloatArray, to: FloatArray, angleDegrees: Int): Boolean =
        abs((0..3).sumOf { from[it] * to[it].toDouble() }) >= cos(Math.toRadians(angleDegrees / 2.0))
}
