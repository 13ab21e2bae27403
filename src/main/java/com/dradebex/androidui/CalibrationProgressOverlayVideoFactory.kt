package com.dradebex.androidui

import android.content.Context

/**
 * Creates the magnet-calibration reference video for the overlay.
 */
internal object CalibrationProgressOverlayVideoFactory : (Context) -> MagnetCalibrationVideo {
    /**
     * Each call builds a fresh video from the given context.
     */
    override fun invoke(context: Context): MagnetCalibrationVideo =
        MagnetCalibrationVideo(context)
}
