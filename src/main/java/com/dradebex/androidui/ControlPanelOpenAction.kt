/*
 * Wraps the open-tap callback as a no-argument action that only calls it.
 */
package com.dradebex.androidui

internal class ControlPanelOpenAction(
    private val onOpenTap: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenTap()
}
