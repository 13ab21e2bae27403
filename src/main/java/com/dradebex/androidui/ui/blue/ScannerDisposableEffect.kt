/*
 * Disposal result for a Compose DisposableEffect. It closes whichever scanner the shared state
 * holds at disposal time and does nothing if the state holds null.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dradebex.androidui.OscTargetDiscovery

internal class ScannerDisposableEffect(
    private val scanner: MutableState<OscTargetDiscovery?>,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.value?.close()
    }
}
