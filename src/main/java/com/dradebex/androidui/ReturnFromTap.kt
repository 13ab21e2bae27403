/*
 * Leaving the TAP panel restores the panel that OpenTap stored. Leaving any other panel clears the
 * active panel.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ReturnFromTap(
    private val panel: Panel,
    private val tapReturnPanelState: MutableState<Panel?>,
    private val activePanelState: MutableState<Panel?>
) : () -> Unit {
    override fun invoke() {
        activePanelState.value = if (panel == Panel.TAP) tapReturnPanelState.value else null
    }
}
