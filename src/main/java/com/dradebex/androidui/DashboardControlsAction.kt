/*
 * A file-private action that always asks the page callback for the CONTROLS page.
 */
package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.BlueDashboardPage

private class DashboardControlsAction(
    private val onPage: (BlueDashboardPage) -> Unit,
) : () -> Unit {
    override fun invoke() = onPage(BlueDashboardPage.CONTROLS)
}
