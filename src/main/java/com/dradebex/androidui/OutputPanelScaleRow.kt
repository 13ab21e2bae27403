/*
 * Draws the VMC scale slider row for the key output.vmc.scale, with a 0.1 to 3.0 range and a 0.001
 * step.
 */
package com.dradebex.androidui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun OutputPanelScaleRow(onOutputConfigurationChanged: () -> Unit) {
    RedirectSliderRow(
        "VMC 缩放",
        "1.000",
        "output.vmc.scale",
        remember(onOutputConfigurationChanged) { OutputPanelScaleAction(onOutputConfigurationChanged) },
        0.1f..3.0f,
        0.001f
    )
}
