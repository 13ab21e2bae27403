/*
 * Pairs an on/off flag with the tap parameters that apply.
 */
package com.dradebex.androidui

data class TapEffectiveConfiguration(
    val enabled: Boolean,
    val parameters: TapParameters,
)
