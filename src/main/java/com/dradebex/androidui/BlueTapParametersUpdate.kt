/*
 * Parameters callback that forwards each new TapParameters for its target node to
 * updateParameters, together with the shared configuration state and store.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class BlueTapParametersUpdate(
    val target: Int,
    val configuration: MutableState<TapConfiguration>,
    val store: TapAssignmentStore,
) : (TapParameters) -> Unit {
    override fun invoke(parameters: TapParameters) = updateParameters(configuration, store, target, parameters)
}
