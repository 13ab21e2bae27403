/*
 * Reports a tap rule's request result for its source nodes while valid() holds; only SUBMITTED
 * counts as accepted, so BUSY, FAILED and CANCELLED report false.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsSubmitReport(
    private val valid: () -> Boolean,
    private val service: UsbCaptureService,
    private val source: List<Int>,
    private val rule: TapRule,
    private val done: () -> Unit,
) : (CalibrationRequestResult) -> Unit {
    override fun invoke(result: CalibrationRequestResult) {
        if (valid()) {
            service.reportTapAction(
                source,
                rule.action,
                result == CalibrationRequestResult.SUBMITTED,
            )
        }
        // Called on both paths, whether or not anything was reported.
        done()
    }
}
