/*
 * Turns an eye height in metres into height figures. estimatedHeight scales it by a fixed ratio.
 * calculate divides it by an arm length summed from a 15-element parameter array in centimetres.
 * Both return null on unusable input.
 */
package com.dradebex.androidui

object HmdHeightScale {
    private const val ARM_SPAN_RATIO = 1.054770318

    fun estimatedHeight(eyeMeters: Double): Double? =
        (eyeMeters * ARM_SPAN_RATIO).takeIf { eyeMeters > 0.0 && it.isFinite() }

    fun calculate(eyeMeters: Double, parameters: FloatArray): Double? {
        if (!eyeMeters.isFinite() || eyeMeters <= 0.0 || parameters.size != 15) {
            return null
        }
        // Only indices 1–4 and 6–8 are summed; indices 0, 5 and 9–14 do not affect the result.
        val capturedArmCentimeters = listOf(1, 2, 3, 4, 6, 7, 8).sumOf { parameters[it].toDouble() }
        if (!capturedArmCentimeters.isFinite() || capturedArmCentimeters <= 0.0) {
            return null
        }
        // The ratio appears in numerator and denominator and cancels, so the result is eyeMeters
        // divided by the arm sum in metres; e.g. 1.6 m with 160 cm gives 1.0.
        return (eyeMeters * ARM_SPAN_RATIO) / (capturedArmCentimeters / 100.0 * ARM_SPAN_RATIO)
    }
}
