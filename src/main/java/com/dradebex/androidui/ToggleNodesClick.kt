/*
 * Wraps the toggle callback as a click action that always reports success.
 */
package com.dradebex.androidui

internal class ToggleNodesClick(
    private val onToggleNodes: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        onToggleNodes()
        return true
    }
}
