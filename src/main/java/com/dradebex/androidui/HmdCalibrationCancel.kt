/*
 * Function object that cancels the headset calibration prompt when invoked.
 */
package com.dradebex.androidui

internal object HmdCalibrationCancel : () -> Unit {
    override fun invoke() {
        HmdCalibrationPrompt.cancel()
    }
}
