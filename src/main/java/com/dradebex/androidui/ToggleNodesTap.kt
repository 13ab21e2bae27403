/*
 * Wraps the toggle callback as a tap action that always reports success.
 */
package com.dradebex.androidui

internal class ToggleNodesTap(
    private val onToggleNodes: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        onToggleNodes()
        return true
    }
}
