package com.dradebex.androidui.ui.blue

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.OscNetworkStatus
import com.dradebex.androidui.OscTargetDiscovery
import com.dradebex.androidui.OscTargetResult

/**
 * Holds the scan state holders so startScan can be passed as a no-argument callback; every
 * invocation reads and writes these same holders.
 */
private class StartScanAction(
    private val context: Context,
    private val scanner: MutableState<OscTargetDiscovery?>,
    private val results: MutableState<List<OscTargetResult>>,
    private val firstResultShown: MutableState<Boolean>,
    private val scanGeneration: MutableState<Int>,
    private val scanFailed: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val network: MutableState<OscNetworkStatus?>,
) : () -> Unit {
    override fun invoke() {
        startScan(
            context,
            scanner,
            results,
            firstResultShown,
            scanGeneration,
            scanFailed,
            scanning,
            network,
        )
    }
}
