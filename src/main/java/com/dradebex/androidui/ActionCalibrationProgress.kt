package com.dradebex.androidui

/**
 * Display state for one calibration stage, with an optional countdown.
 */
data class ActionCalibrationProgress(
    val pose: String,
    val kind: ActionCalibrationProgressKind,
    val completed: Int,
    val total: Int,
    val countdownSeconds: Int? = null,
    val tickStartedElapsedMs: Long = 0L,
) {
    /**
     * The share is clamped, so 3 of 12 gives 0.25, 15 of 12 gives 1, and a total of zero gives 0.
     */
    val fraction: Float
        get() = if (total > 0) (completed.toFloat() / total).coerceIn(0f, 1f) else 0f
}
