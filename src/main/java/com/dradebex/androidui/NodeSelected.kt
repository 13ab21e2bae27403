/*
 * Callback that stores the node number it receives as the currently selected node.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class NodeSelected(
    private val selectedNode: MutableState<Int?>,
) : (Int) -> Unit {
    override fun invoke(node: Int) {
        selectedNode.value = node
    }
}
