/*
 * A callback that takes the target (receiver or tracker) and a version, and asks the core for a
 * firmware update using the render surface's context. On refusal it logs the core's firmware UI
 * message and shows it as an error. On success it logs the target and version and shows a notice.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal class FirmwareUpdateRequest(
    private val renderSurface: SurfaceView,
    private val operationNotices: OperationNoticeQueue
) : (Boolean, Int) -> Unit {
    override fun invoke(isReceiver: Boolean, version: Int) {
        if (!MainActivity.requestFirmwareUpdate(renderSurface.context, isReceiver, version)) {
            val message = MainActivity.firmwareUpdateUiState().message
            AppKeyLog.error("固件升级请求失败：${message}")
            showMessage(
                operationNotices,
                message,
                KeyLogLevel.ERROR
            )
        } else {
            AppKeyLog.info(
                "已提交${if (isReceiver) "接收器" else "跟踪器"}固件升级请求：v_${version}"
            )
            showMessage(operationNotices, "固件升级已提交；升级期间请勿拔出 USB")
        }
    }
}
