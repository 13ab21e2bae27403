/*
 * Suspending effect that copies the current sensor calibration stage into dialog state. Sampling
 * opens the status dialog for gyro calibration, and rewear hides it again. The stage is read once
 * per run, so the effect must run again after each stage change. Other stages leave all four
 * states unchanged.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class SensorCalibrationStageEffect(
    private val sensorPromptStage: State<SensorCalibrationPromptStage?>,
    private val calibrationKind: MutableState<String>,
    private val calibrationDialogVisible: MutableState<Boolean>,
    private val calibrationStatusTracking: MutableState<Boolean>,
    private val calibrationDialogText: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (sensorPromptStage.value) {
            SensorCalibrationPromptStage.SAMPLING -> {
                calibrationKind.value = "gyro"
                calibrationDialogVisible.value = true
                // Tracking is switched on before the dialog text is seeded from the current
                // calibration status.
                calibrationStatusTracking.value = true
                calibrationDialogText.value = MainActivity.calibrationStatus()
            }
            SensorCalibrationPromptStage.REWEAR -> {
                // The dialog is hidden and tracking stopped while the user puts the headset back
                // on.
                calibrationDialogVisible.value = false
                calibrationStatusTracking.value = false
            }
            else -> Unit
        }
    }
}
