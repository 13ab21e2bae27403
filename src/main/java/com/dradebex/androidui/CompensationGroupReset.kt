/*
 * Adapts a reset callback to a key listener, discarding the selected key.
 */
package com.dradebex.androidui

internal class CompensationGroupReset(
    private val onReset: () -> Unit,
) : (String) -> Unit {
    override fun invoke(_selectedKey: String) = onReset()
}
