/*
 * A click handler that requests shutdown of the node id fixed at construction.
 */
package com.dradebex.androidui.ui.blue

internal class NodeInlineShutdownAction(
    private val onShutdownRequested: (Int) -> Unit,
    private val selected: Int,
) : () -> Unit {
    override fun invoke() {
        onShutdownRequested(selected)
    }
}
