/*
 * Decides when the combined four-second stage cue replaces separate ticks.
 */
package com.dradebex.androidui

object CalibrationCueTiming {
    const val COMBINED_STAGE_START_MS = 1_250L

    fun usesCombinedStage(seconds: Int) = seconds == 4

    /**
     * For 4 seconds, only half-seconds 0 to 2 get a separate tick; other durations always tick.
     */
    fun playSeparateTick(seconds: Int, halfSecond: Int) =
        !usesCombinedStage(seconds) || halfSecond < 3
}
