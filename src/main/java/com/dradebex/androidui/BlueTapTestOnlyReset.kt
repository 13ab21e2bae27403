/*
 * Effect cleanup that switches the capture service's tap test-only mode off when disposed.
 */
package com.dradebex.androidui

import androidx.compose.runtime.DisposableEffectResult

internal class BlueTapTestOnlyReset : DisposableEffectResult {
    override fun dispose() = UsbCaptureService.setTapTestOnly(false)
}
