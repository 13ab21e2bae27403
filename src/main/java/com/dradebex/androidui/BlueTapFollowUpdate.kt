/*
 * Node transform that switches follow-global on or off and decides which parameters the node
 * keeps.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class BlueTapFollowUpdate(
    val follow: Boolean,
    val target: Int,
    val configuration: MutableState<TapConfiguration>,
) : (TapNodeConfiguration) -> TapNodeConfiguration {
    /**
     * Turning follow off copies parametersFor(target) from the current configuration into the
     * node's own parameters; turning it on leaves the node's stored parameters unchanged.
     */
    override fun invoke(current: TapNodeConfiguration): TapNodeConfiguration = current.copy(
        followGlobal = follow,
        parameters = if (follow) current.parameters else readConfiguration(configuration).parametersFor(target),
    )
}
