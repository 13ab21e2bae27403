package com.dradebex.androidui

/**
 * latencyMs is -1.0 when no latency is known.
 */
internal data class BridgeState(
    val status: BridgeStatus = BridgeStatus.OFF,
    val detail: String = "",
    val latencyMs: Double = -1.0
)
