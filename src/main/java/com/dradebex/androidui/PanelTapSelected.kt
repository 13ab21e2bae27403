/*
 * Callback that opens the tap panel, first clearing any stored tap return panel.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class PanelTapSelected(
    private val tapReturnPanel: MutableState<Panel?>,
    private val activePanel: MutableState<Panel?>,
) : () -> Unit {
    override fun invoke() {
        tapReturnPanel.value = null
        activePanel.value = Panel.TAP
    }
}
