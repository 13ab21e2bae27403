/*
 * Main action button for the sensor calibration prompt, moving the prompt one step forward
 * according to its stage. The initial stage opens the calibration choice, prepare starts
 * calibration, and rewear resumes after the headset is worn again.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class SensorCalibrationStageButton(private val stage: SensorCalibrationPromptStage?) {
    @Composable
    operator fun invoke() {
        // The handler is remembered with stage as its key, so it is rebuilt whenever the stage
        // changes.
        TextButton(
            onClick = remember(stage) {
                {
                    // Any other stage, null included, leaves the button visible but makes its
                    // click do nothing.
                    when (stage) {
                        SensorCalibrationPromptStage.INITIAL -> SensorCalibrationPrompt.chooseCalibration()
                        SensorCalibrationPromptStage.PREPARE -> SensorCalibrationPrompt.start()
                        SensorCalibrationPromptStage.REWEAR -> SensorCalibrationPrompt.resumeAfterRewear()
                        else -> Unit
                    }
                }
            },
            contentPadding = PaddingValues(horizontal = 4.dp)
        ) {
            // Rewear, null and every other stage fall back to the continue label.
            Text(
                stringResource(
                    when (stage) {
                        SensorCalibrationPromptStage.INITIAL -> R.string.cal_sensor_calibrate
                        SensorCalibrationPromptStage.PREPARE -> R.string.cal_sensor_start
                        else -> R.string.cal_sensor_continue
                    }
                )
            )
        }
    }
}
