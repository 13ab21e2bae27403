/*
 * Tile click action that clears focus and stores this tile's id as the selected node, replacing
 * any earlier selection.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class BlueTapNodeSelectAction(
    val focusManager: FocusManager,
    val id: Int,
    val selectedNode: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        writeSelectedNode(selectedNode, id)
    }
}
