/*
 * Callback that opens the control panel by making it the active panel.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class PanelControlSelected(
    private val activePanel: MutableState<Panel?>,
) : () -> Unit {
    override fun invoke() {
        activePanel.value = Panel.CONTROL
    }
}
