/*
 * Node transform that returns a copy of the node with only its enabled flag replaced.
 */
package com.dradebex.androidui

internal class BlueTapEnabledUpdate(val enabled: Boolean) : (TapNodeConfiguration) -> TapNodeConfiguration {
    override fun invoke(node: TapNodeConfiguration): TapNodeConfiguration = node.copy(enabled = enabled)
}
