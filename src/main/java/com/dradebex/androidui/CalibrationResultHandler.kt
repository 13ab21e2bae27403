package com.dradebex.androidui

import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import kotlin.jvm.internal.Ref

internal class CalibrationResultHandler(
    private val requesting: Ref.BooleanRef,
    private val immediateResult: Ref.ObjectRef<CalibrationRequestResult?>,
    private val operationNotices: OperationNoticeQueue,
) : (CalibrationRequestResult) -> Unit {
    /**
     * While requesting is set, the result is held in immediateResult instead of being reported to
     * operationNotices.
     */
    override fun invoke(result: CalibrationRequestResult) {
        if (requesting.element) immediateResult.element = result
        else CalibrationAction.reportResult(operationNotices, result)
    }
}
