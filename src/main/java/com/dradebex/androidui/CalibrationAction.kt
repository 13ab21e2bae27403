package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal object CalibrationAction {
    /**
     * Posts the outcome of a calibration request. A failed or cancelled request is reported with
     * the core's current calibration status, which holds the reason.
     */
    fun reportResult(operationNotices: OperationNoticeQueue, result: CalibrationRequestResult) {
        when (result) {
            CalibrationRequestResult.SUBMITTED -> operationNotices.post("校准请求已提交，正在检查 USB 连接…")
            CalibrationRequestResult.BUSY -> operationNotices.post("校准已排队，等待前序任务完成")
            CalibrationRequestResult.FAILED -> operationNotices.post(MainActivity.calibrationStatus(), KeyLogLevel.ERROR)
            CalibrationRequestResult.CANCELLED -> operationNotices.post(MainActivity.calibrationStatus(), KeyLogLevel.WARNING)
        }
    }
}
