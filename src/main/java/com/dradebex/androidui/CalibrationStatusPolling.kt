/*
 * Copies the capture service's calibration phase, progress and heading presentation into Compose
 * state, repeating until no action phase remains and heading is absent or finished; for action
 * calibration with tracking on, it also mirrors the status text.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun calibrationStatusPolling(
    actionCalibrationPhase: MutableState<ActionCalibrationPhase?>,
    headingPresentation: MutableState<HeadingCalibrationPresentation?>,
    actionCalibrationProgress: MutableState<ActionCalibrationProgress?>,
    calibrationStatusTracking: MutableState<Boolean>,
    calibrationKind: MutableState<String>,
    calibrationDialogText: MutableState<String>
) {
    // Mirror the service's calibration state every 33 ms while a calibration is still running
    while (actionCalibrationPhase.value != null || headingPresentation.value?.finished == false) {
        // Writing the phase and heading each pass is what ends the loop once the service reports
        // null or finished.
        actionCalibrationPhase.value = UsbCaptureService.actionCalibrationPhase()
        actionCalibrationProgress.value = UsbCaptureService.actionCalibrationProgress()
        headingPresentation.value = UsbCaptureService.headingPresentation()
        if (calibrationStatusTracking.value && calibrationKind.value == "action") {
            // A blank status becomes null, so the dialog keeps its previous text instead of being
            // emptied.
            val status = MainActivity.calibrationStatus().ifBlank { null }
            if (status != null) {
                calibrationDialogText.value = status
            }
        }
        delay(33L)
    }
}
