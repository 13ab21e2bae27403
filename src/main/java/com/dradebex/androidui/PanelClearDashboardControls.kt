/*
 * Callback, private to this file, that closes any open panel and sets the dashboard to its
 * controls page.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.BlueDashboardPage

private class PanelClearDashboardControls(
    private val activePanel: MutableState<Panel?>,
    private val dashboardPage: MutableState<BlueDashboardPage>,
) : () -> Unit {
    override fun invoke() {
        activePanel.value = null
        dashboardPage.value = BlueDashboardPage.CONTROLS
    }
}
