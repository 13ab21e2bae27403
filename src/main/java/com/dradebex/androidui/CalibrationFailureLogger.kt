/*
 * Logs an error with the current calibration status text, but only for FAILED results.
 */
package com.dradebex.androidui

internal object CalibrationFailureLogger : (CalibrationRequestResult) -> Unit {
    override fun invoke(result: CalibrationRequestResult) {
        if (result == CalibrationRequestResult.FAILED) {
            AppKeyLog.error("传感器校准失败：${MainActivity.calibrationStatus()}")
        }
    }
}
