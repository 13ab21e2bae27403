package com.dradebex.androidui

import kotlin.math.roundToInt

/**
 * Normalizes a slider float to the valid prepare-duration integer range.
 */
internal object CalibrationPrepareSliderStep : (Float) -> Float {
    /**
     * Rounds, then clamps to 1..5, e.g. 2.5→3, 0.2→1, 9→5; NaN throws.
     */
    override fun invoke(value: Float): Float =
        value.roundToInt().coerceIn(1, 5).toFloat()
}
