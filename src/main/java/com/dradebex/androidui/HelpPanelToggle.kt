/*
 * Toggles the help panel: opening it replaces any other panel, and a second call closes it.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class HelpPanelToggle(
    private val activePanel: MutableState<Panel?>,
) : () -> Unit {
    override fun invoke() {
        activePanel.value = if (activePanel.value == Panel.HELP) null else Panel.HELP
    }
}
