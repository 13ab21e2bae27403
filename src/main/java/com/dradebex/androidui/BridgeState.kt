package com.dradebex.androidui

/**
 * latencyMs is -1.0 when no latency is known; bitrateMBps is the rate of the sender's data and
 * sentMb what it has sent since the bridge started.
 */
internal data class BridgeState(
    val status: BridgeStatus = BridgeStatus.OFF,
    val detail: String = "",
    val latencyMs: Double = -1.0,
    val bitrateMBps: Double = 0.0,
    val sentMb: Double = 0.0,
)
