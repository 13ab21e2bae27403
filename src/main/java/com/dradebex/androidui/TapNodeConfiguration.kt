/*
 * Per-node tap settings; a node starts disabled and following global parameters.
 */
package com.dradebex.androidui

data class TapNodeConfiguration(
    val enabled: Boolean = false,
    val followGlobal: Boolean = true,
    val parameters: TapParameters = TapParameters()
)
