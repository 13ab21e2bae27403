/*
 * Callback that writes whichever dashboard page it receives into shared Compose state, which
 * Compose readers of that state then observe.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.BlueDashboardPage

internal class DashboardPageSelected(
    private val dashboardPage: MutableState<BlueDashboardPage>,
) : (BlueDashboardPage) -> Unit {
    override fun invoke(page: BlueDashboardPage) {
        dashboardPage.value = page
    }
}
