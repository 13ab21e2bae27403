/*
 * Handles the outcome of a calibration request for a tap rule. It reports the tap action as
 * successful only when the result is SUBMITTED. It reports nothing once valid() returns false.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsSubmit2(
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
        // Runs whether or not the action was reported, including when the rule became invalid.
        done()
    }
}
