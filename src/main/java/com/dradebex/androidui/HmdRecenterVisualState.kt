/*
 * Pairs a phase, OFF by default, with an optional record, null by default.
 */
package com.dradebex.androidui

data class HmdRecenterVisualState(
    val phase: HmdRecenterPhase = HmdRecenterPhase.OFF,
    val record: HmdRecenterRecord? = null
)
