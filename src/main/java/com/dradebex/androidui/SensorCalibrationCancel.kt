/*
 * Function object that cancels the sensor calibration prompt when invoked.
 */
package com.dradebex.androidui

internal object SensorCalibrationCancel : () -> Unit {
    override fun invoke() {
        SensorCalibrationPrompt.cancel()
    }
}
