/*
 * Starts a fresh OscTargetDiscovery scan driven by Compose state holders. StartScanAction only
 * bundles the states so the call can be passed as a no-argument handler. startScan closes the
 * previous scanner, clears the results, resets the flags, bumps the generation and reads the
 * network status. It then creates and starts a new discovery whose callback writes results,
 * scanning and failure flags back into the same states.
 */
package com.dradebex.androidui.ui.blue

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.OscNetworkStatus
import com.dradebex.androidui.OscTargetDiscovery
import com.dradebex.androidui.OscTargetResult
import com.dradebex.androidui.oscNetworkStatus

internal class StartScanAction(
    private val context: Context,
    private val scanner: MutableState<OscTargetDiscovery?>,
    private val results: MutableState<List<OscTargetResult>>,
    private val firstResultShown: MutableState<Boolean>,
    private val scanGeneration: MutableState<Int>,
    private val scanFailed: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val network: MutableState<OscNetworkStatus>,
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

internal fun startScan(
    context: Context,
    scanner: MutableState<OscTargetDiscovery?>,
    results: MutableState<List<OscTargetResult>>,
    firstResultShown: MutableState<Boolean>,
    scanGeneration: MutableState<Int>,
    scanFailed: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    network: MutableState<OscNetworkStatus>,
) {
    scanner.value?.close()
    results.value = emptyList()
    firstResultShown.value = false
    // Each call raises the counter by one, for example from 2 to 3.
    scanGeneration.value += 1
    scanFailed.value = false
    scanning.value = true
    network.value = oscNetworkStatus(context)
    // The discovery is stored in the state so that the next scan or the disposal effect can close
    // it; `start()` runs once it is constructed.
    scanner.value = OscTargetDiscovery(context) { next, nextScanning, nextFailed ->
        results.value = next
        scanning.value = nextScanning
        scanFailed.value = nextFailed
    }.also { it.start() }
}
