/*
 * Callback that closes the given panel when it is already active and otherwise makes it the active
 * panel.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

private class PanelToggle(
    private val activePanel: MutableState<Panel?>,
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        activePanel.value = if (activePanel.value == panel) null else panel
    }
}
