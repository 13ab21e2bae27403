/*
 * Describes one bounded, stepped slider value and normalises and formats values for it; snapToStep
 * builds on clamp, so every snapped value is finite and in range.
 */
package com.dradebex.androidui

import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

internal data class SkeletonParameterSpec(
    val index: Int,
    val label: String,
    val defaultValue: Float,
    val minimum: Float,
    val maximum: Float,
    val step: Float,
    val decimals: Int,
) {
    fun clamp(value: Float): Float {
        // NaN or infinite input falls back to the default before clamping.
        val finiteValue = if (value.isFinite()) value else defaultValue
        return finiteValue.coerceIn(minimum, maximum)
    }

    fun snapToStep(value: Float): Float {
        val clamped = clamp(value)
        // Steps are counted from minimum, not from zero, so a non-round minimum stays on the grid.
        val steps = ((clamped - minimum) / step).roundToInt()
        val factor = 10.0.pow(decimals).toFloat()
        val snapped = minimum + (steps * step)
        // Rounding to decimals removes float drift from minimum + steps * step (1.0 + 113 * 0.1
        // should read 12.3), and coerceIn keeps that rounding inside the bounds.
        return ((snapped * factor).roundToInt() / factor).coerceIn(minimum, maximum)
    }

    /**
     * Locale.US fixes the decimal separator as a dot whatever the device locale is.
     */
    fun format(value: Float): String = String.format(Locale.US, "%.${decimals}f", value)
}
