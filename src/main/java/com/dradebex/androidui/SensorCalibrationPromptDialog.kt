package com.dradebex.androidui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState

/**
 * The "calibrate sensors first?" prompt of an action calibration request. While the sensors sample,
 * the prompt is hidden and the calibration dialog shows the gyro progress instead.
 */
@Composable
internal fun SensorCalibrationPromptDialog(
    calibrationKind: MutableState<String>,
    calibrationDialogVisible: MutableState<Boolean>,
    calibrationStatusTracking: MutableState<Boolean>,
    calibrationDialogText: MutableState<String>,
) {
    val stage = SensorCalibrationPrompt.stage.collectAsState()
    LaunchedEffect(
        stage.value,
        block = SensorCalibrationStageEffect(stage, calibrationKind, calibrationDialogVisible, calibrationStatusTracking, calibrationDialogText),
    )
    val current = stage.value
    if (current == null || current == SensorCalibrationPromptStage.SAMPLING) return
    CompactDialog(
        onDismissRequest = SensorCalibrationCancel,
        title = { Text(blueLocalizedText("陀螺仪校准")) },
        text = { SensorCalibrationStageText(current)() },
        confirmButton = { SensorCalibrationStageButton(current)() },
        dismissButton = { SensorCalibrationSkipButton(current)() },
    )
}
