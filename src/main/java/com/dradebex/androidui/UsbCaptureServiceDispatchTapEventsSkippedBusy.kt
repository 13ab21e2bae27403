/*
 * A tap rule skipped because actions were busy is reported for its node with false.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsSkippedBusy(
    private val service: UsbCaptureService,
) : (TapRule) -> Unit {
    override fun invoke(rule: TapRule) {
        service.reportTapAction(listOf(rule.nodeId), rule.action, false)
    }
}
