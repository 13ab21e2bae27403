/*
 * Hides the shutdown confirmation when the dashboard leaves the controls page, a panel is open, or
 * the calibration dialog shows. It only ever clears the flag and never sets it to true.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.ui.blue.BlueDashboardPage

import kotlinx.coroutines.CoroutineScope

// The shutdown confirmation is only kept while the bare controls page is showing.
internal suspend fun CoroutineScope.syncShutdownConfirmation(
    dashboardPage: MutableState<BlueDashboardPage>,
    activePanel: MutableState<Panel?>,
    calibrationDialogVisible: MutableState<Boolean>,
    showShutdownConfirmation: MutableState<Boolean>,
) {
    // Any one condition is enough; for example, the controls page with the help panel open still
    // hides it.
    if (dashboardPage.value != BlueDashboardPage.CONTROLS ||
        activePanel.value != null ||
        calibrationDialogVisible.value
    ) {
        showShutdownConfirmation.value = false
    }
}
