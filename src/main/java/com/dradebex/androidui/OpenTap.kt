/*
 * Opens the TAP panel and records CONTROL as the panel that ReturnFromTap goes back to.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class OpenTap(
    private val tapReturnPanelState: MutableState<Panel?>,
    private val activePanelState: MutableState<Panel?>
) : () -> Unit {
    override fun invoke() {
        tapReturnPanelState.value = Panel.CONTROL
        activePanelState.value = Panel.TAP
    }
}
