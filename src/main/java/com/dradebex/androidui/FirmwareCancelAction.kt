/*
 * Logs a warning, then asks the activity to cancel the firmware update using the surface's
 * context.
 */
package com.dradebex.androidui

import android.view.SurfaceView

internal class FirmwareCancelAction(
    private val renderSurface: SurfaceView,
) : () -> Unit {
    override fun invoke() {
        AppKeyLog.warning("已请求取消固件升级")
        MainActivity.cancelFirmwareUpdate(renderSurface.context)
    }
}
