/*
 * Closes the calibration dialog in two ways. The private callback hides it at once. The suspend
 * function waits for the delay that the dialog policy gives the current dialog text, then hides
 * the dialog and stops status tracking.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class DismissCalibrationDialog(
    private val calibrationDialogVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        calibrationDialogVisibleState.value = false
    }
}

// Closes the calibration dialog after the policy's delay, unless an action calibration is still in progress.
internal suspend fun dismissCalibrationDialog(
    calibrationKind: MutableState<String>,
    actionCalibrationPhase: MutableState<ActionCalibrationPhase?>,
    calibrationHeightUi: MutableState<HmdCalibrationHeight>,
    calibrationDialogText: MutableState<String>,
    calibrationDialogVisible: MutableState<Boolean>,
    calibrationStatusTracking: MutableState<Boolean>,
) {
    val kind = calibrationKind.value
    // While an action calibration phase is still set, the dialog stays open, and no policy delay
    // is looked up.
    if (kind == "action" && actionCalibrationPhase.value != null) {
        return
    }
    // An estimated height on an action calibration also keeps the dialog open.
    if (kind == "action" && calibrationHeightUi.value.estimatedHeightMeters != null) {
        return
    }
    // A null delay from the policy returns without changing anything, so that text never closes
    // the dialog by itself.
    val delayMs = CalibrationDialogPolicy.dismissDelayMillis(calibrationDialogText.value) ?: return
    // A delay of zero or less closes the dialog at once, without suspending.
    if (delayMs > 0L) {
        delay(delayMs)
    }
    calibrationDialogVisible.value = false
    calibrationStatusTracking.value = false
}
