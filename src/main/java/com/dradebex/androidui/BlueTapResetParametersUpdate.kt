/*
 * Node transform that turns follow-global off and replaces the node's parameters with a
 * default-constructed TapParameters.
 */
package com.dradebex.androidui

internal data object BlueTapResetParametersUpdate : (TapNodeConfiguration) -> TapNodeConfiguration {
    override fun invoke(node: TapNodeConfiguration): TapNodeConfiguration =
        node.copy(followGlobal = false, parameters = TapParameters())
}
