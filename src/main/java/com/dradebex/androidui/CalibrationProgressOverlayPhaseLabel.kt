/*
 * Chooses the emergency-stop button's text from the calibration phase and shows it inside the
 * button's row.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Emergency-stop button label for the current calibration phase.
 */
private class CalibrationProgressOverlayPhaseLabel(
    private val actionPhase: ActionCalibrationPhase,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only STOPPING and COMMITTING get their own labels; every other phase shows the
        // emergency-stop text.
        val labelRes = when (actionPhase) {
            ActionCalibrationPhase.STOPPING -> R.string.blue_calibration_stopping
            ActionCalibrationPhase.COMMITTING -> R.string.blue_calibration_committing
            else -> R.string.blue_emergency_stop
        }
        Text(stringResource(labelRes))
    }
}
