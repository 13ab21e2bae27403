/*
 * Writes the chosen websocket port into shared state before reporting the output change, so
 * anything reacting to that change reads the new port.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

class OutputPanelWebsocketPortAction(
    private val onOutputConfigurationChanged: () -> Unit,
    private val websocketPort: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(port: Int) {
        websocketPort.value = port
        onOutputConfigurationChanged()
    }
}
