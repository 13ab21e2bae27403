/*
 * Turns a typed body height into a value for the height-scale slider, returning null for input
 * that slider cannot represent.
 */
package com.dradebex.androidui

internal object SkeletonHeightInput {
    fun scaleForHeight(heightCm: Double, originalHeightCm: Double): Float? {
        if (!heightCm.isFinite() || !originalHeightCm.isFinite() || heightCm <= 0.0 || originalHeightCm <= 0.0) {
            return null
        }
        val scale = heightCm / originalHeightCm
        val spec = SkeletonParameters.all.first()
        // The bounds come from entry 0, 0.10 to 10.00; for example, 170 over 170 gives 1.0, while
        // a ratio of 12 returns null instead of being clamped to 10.
        if (scale !in spec.minimum.toDouble()..spec.maximum.toDouble()) return null
        return spec.snapToStep(scale.toFloat())
    }
}
