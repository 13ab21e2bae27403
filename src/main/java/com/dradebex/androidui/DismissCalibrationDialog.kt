package com.dradebex.androidui

import androidx.compose.runtime.MutableState

private class DismissCalibrationDialog(
    private val calibrationDialogVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; no calibration is stopped here.
        calibrationDialogVisibleState.value = false
    }
}
