/*
 * Clears keyboard focus first, then writes null into the shared selected-node state, so no tap
 * node remains selected.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class BlueTapClearSelectionAction(
    val focusManager: FocusManager,
    val selectedNode: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        writeSelectedNode(selectedNode, null)
    }
}
