/*
 * Immutable record of one recenter result with its wall-clock time, candidate sequence, optional
 * generation, diagnostic and two flags.
 */
package com.dradebex.androidui

data class HmdRecenterRecord(
    val wallTimeMillis: Long,
    val candidateSequence: Long,
    val generation: Long?,
    val result: HmdRecenterEvent,
    val diagnostic: HmdRecenterDiagnostic,
    val position: Boolean,
    val heading: Boolean
)
