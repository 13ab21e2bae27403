package com.dradebex.androidui

/**
 * Headset-based body height of an action calibration: the A-Pose eye height and the body height
 * estimated from it, and whether the height step has completed.
 */
data class HmdCalibrationHeight(
    val completed: Boolean = false,
    val aposeEyeMeters: Double? = null,
    val estimatedHeightMeters: Double? = null,
)
