/*
 * Stops action calibration in the capture service, then reads its phase and progress back into the
 * Compose states. The UI then shows whatever the service reports after stopping.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class StopActionCalibration(
    private val actionCalibrationPhaseState: MutableState<ActionCalibrationPhase?>,
    private val actionCalibrationProgressState: MutableState<ActionCalibrationProgress?>
) : () -> Unit {
    override fun invoke() {
        UsbCaptureService.stopActionCalibration()
        actionCalibrationPhaseState.value = UsbCaptureService.actionCalibrationPhase()
        actionCalibrationProgressState.value = UsbCaptureService.actionCalibrationProgress()
    }
}
