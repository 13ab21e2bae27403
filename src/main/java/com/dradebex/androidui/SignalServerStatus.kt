/*
 * Status of one signal server host, defaulting to disconnected with no latency value.
 */
package com.dradebex.androidui

internal data class SignalServerStatus(
    val host: String,
    val connected: Boolean = false,
    val latencyMs: Long? = null,
)
