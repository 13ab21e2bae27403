/*
 * Explanatory text for the sensor calibration prompt, chosen by stage and set in small type.
 */
package com.dradebex.androidui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

internal class SensorCalibrationStageText(private val stage: SensorCalibrationPromptStage?) {
    @Composable
    operator fun invoke() {
        Text(
            stringResource(
                when (stage) {
                    SensorCalibrationPromptStage.INITIAL -> R.string.cal_sensor_explain
                    SensorCalibrationPromptStage.PREPARE -> R.string.cal_sensor_prepare
                    else -> R.string.cal_sensor_rewear
                }
            ),
            fontSize = 12.5.sp,
            lineHeight = 18.sp
        )
    }
}
