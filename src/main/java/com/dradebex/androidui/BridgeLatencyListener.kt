/*
 * Logs a bridge latency listener error to the system log and to the bridge log as a warning.
 */
package com.dradebex.androidui

import android.util.Log

internal object BridgeLatencyListener : (String) -> Unit {
    override fun invoke(error: String) {
        Log.w("DradebexCaptureService", "Bridge latency listener unavailable: $error")
        BridgeLog.add(R.string.bridge_latency_unavailable, warning = true)
    }
}
