package com.dradebex.androidui

/**
 * What the heading overlay shows of one PC heading calibration. startedAt is on the
 * SystemClock.elapsedRealtime clock and marks the start of the 3 s countdown; status is the result
 * text once finished.
 */
data class HeadingCalibrationPresentation(
    val id: Long,
    val stage: HeadingCalibrationStage,
    val startedAt: Long,
    val finished: Boolean,
    val status: String,
)
