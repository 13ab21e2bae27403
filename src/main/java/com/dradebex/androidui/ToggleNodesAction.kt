/*
 * Callback that switches the dashboard between its nodes and controls pages and closes any active
 * panel each time.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.BlueDashboardPage

private class ToggleNodesAction(
    private val activePanel: MutableState<Panel?>,
    private val dashboardPage: MutableState<BlueDashboardPage>,
) : () -> Unit {
    override fun invoke() {
        activePanel.value = null
        // Only NODES leads back to CONTROLS; any other page, CONTROLS included, leads to NODES.
        dashboardPage.value = if (dashboardPage.value == BlueDashboardPage.NODES) {
            BlueDashboardPage.CONTROLS
        } else {
            BlueDashboardPage.NODES
        }
    }
}
