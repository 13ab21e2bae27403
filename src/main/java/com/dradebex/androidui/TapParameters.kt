/*
 * Tap tuning values with a normalizer that clamps each field into range and replaces NaN or
 * infinite doubles with their defaults.
 */
package com.dradebex.androidui

data class TapParameters(
    val sensitivity: Double = 1.0,
    val intervalPreset: Int = 0,
    val motionFilter: Int = 1,
    val impactLimit: Double = 2.0
) {
    val minimumMs: Double get() = 180.0
    /**
     * The preset is clamped first, so 5 behaves as 2 and gives 600.
     */
    val maximumMs: Double get() = when (intervalPreset.coerceIn(0, 2)) {
        1 -> 470.0
        2 -> 600.0
        else -> 350.0
    }

    fun normalized() = copy(
        sensitivity = sensitivity.takeUnless { it.isInfinite() || it.isNaN() }?.coerceIn(0.5, 2.0) ?: 1.0,
        intervalPreset = intervalPreset.coerceIn(0, 2),
        motionFilter = motionFilter.coerceIn(0, 2),
        impactLimit = impactLimit.takeUnless { it.isInfinite() || it.isNaN() }?.coerceIn(0.5, 5.0) ?: 2.0
    )
}
