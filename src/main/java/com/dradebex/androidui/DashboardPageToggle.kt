/*
 * Toggles the dashboard page: from SCENE it requests CONTROLS, and from any other page it requests
 * SCENE.
 */
package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.BlueDashboardPage

internal class DashboardPageToggle(
    private val onPage: (BlueDashboardPage) -> Unit,
    private val page: BlueDashboardPage,
) : () -> Unit {
    override fun invoke() = onPage(if (page == BlueDashboardPage.SCENE) BlueDashboardPage.CONTROLS else BlueDashboardPage.SCENE)
}
