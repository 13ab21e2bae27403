/*
 * Callback that opens the output panel by making it the active panel.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class PanelOutputSelected(
    private val activePanel: MutableState<Panel?>,
) : () -> Unit {
    override fun invoke() {
        activePanel.value = Panel.OUTPUT
    }
}
