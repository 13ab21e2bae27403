/*
 * Composable button label for the calibration action. It shows a stopping or committing message
 * while those phases are under way, and the emergency-stop text in the queued, running and
 * finished phases.
 */
package com.dradebex.androidui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@SuppressLint("ComposableNaming")
@Composable
internal fun RowScope.ActionPhaseLabel(phase: ActionCalibrationPhase) {
    Text(
        text =
            stringResource(
                when (phase) {
                    ActionCalibrationPhase.STOPPING -> R.string.blue_calibration_stopping
                    ActionCalibrationPhase.COMMITTING -> R.string.blue_calibration_committing
                    else -> R.string.blue_emergency_stop
                },
            ),
    )
}
