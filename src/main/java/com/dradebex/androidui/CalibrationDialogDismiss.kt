/*
 * Callback that hides the calibration dialog by setting its shared visibility flag to false.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class CalibrationDialogDismiss(
    private val calibrationDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        calibrationDialogVisible.value = false
    }
}
