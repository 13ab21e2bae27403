package com.dradebex.androidui

internal object AdaptiveCalibrationPolicy {
    /**
     * An empty expected set counts as unavailable, even though containsAll would return true.
     */
    fun expectedNodesAvailable(expected: Set<Int>, alive: Set<Int>): Boolean =
        expected.isNotEmpty() && alive.containsAll(expected)
}
