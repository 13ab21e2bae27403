/*
 * Text button for the sensor calibration prompt whose label and action both follow the current
 * stage. In the initial stage it skips calibration, and in any other stage it cancels the prompt.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class SensorCalibrationSkipButton(private val stage: SensorCalibrationPromptStage?) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered per stage, so a stage change builds a new handler
        // instead of keeping the old stage's choice.
        TextButton(
            onClick = remember(stage) {
                {
                    // A null stage takes the cancel branch, like every non-initial stage.
                    if (stage == SensorCalibrationPromptStage.INITIAL) {
                        SensorCalibrationPrompt.skip()
                    } else {
                        SensorCalibrationPrompt.cancel()
                    }
                }
            },
            contentPadding = PaddingValues(horizontal = 4.dp)
        ) {
            // The label test matches the click test, so the text always names the action the click
            // performs.
            Text(
                stringResource(
                    if (stage == SensorCalibrationPromptStage.INITIAL) R.string.cal_sensor_skip else R.string.hmd_cancel
                )
            )
        }
    }
}
