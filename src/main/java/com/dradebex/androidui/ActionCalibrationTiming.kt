package com.dradebex.androidui

object ActionCalibrationTiming {
    /**
     * 35 checks × 200 ms span 7 s; 20 finish steps × 50 ms span 1 s.
     */
    const val SIGNAL_CHECK_COUNT = 35
    const val SIGNAL_INTERVAL_MS = 200L
    const val POSE_PROMPT_LEAD_IN_MS = 400L
    const val COUNTDOWN_STEP_MS = 1_000L
    /** How often an adaptive calibration reads the trackers while it waits for them to be still. */
    const val ADAPTIVE_SAMPLE_MS = 50L
    const val FINISH_PROGRESS_STEPS = 20
    const val FINISH_PROGRESS_STEP_MS = 50L
}
