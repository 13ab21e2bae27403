/*
 * Implements a back press as a priority chain over shared Compose state. An open calibration
 * dialog is handled first, then the tap panel, then any other panel. Only when nothing is open
 * does the dashboard return to its controls page.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.ui.blue.BlueDashboardPage

internal class BackNavigationAction(
    private val calibrationDialogVisible: MutableState<Boolean>,
    private val calibrationKind: MutableState<String>,
    private val actionCalibrationPhase: MutableState<ActionCalibrationPhase?>,
    private val activePanel: MutableState<Panel?>,
    private val tapReturnPanel: MutableState<Panel?>,
    private val dashboardPage: MutableState<BlueDashboardPage>,
) : () -> Unit {
    override fun invoke() {
        when {
            calibrationDialogVisible.value -> {
                // While an action calibration has a phase set, back leaves the dialog open and
                // does nothing else.
                if (calibrationKind.value != "action" || actionCalibrationPhase.value == null) {
                    calibrationDialogVisible.value = false
                }
            }
            activePanel.value == Panel.TAP -> activePanel.value = tapReturnPanel.value
            activePanel.value != null -> activePanel.value = null
            else -> dashboardPage.value = BlueDashboardPage.CONTROLS
        }
    }
}
