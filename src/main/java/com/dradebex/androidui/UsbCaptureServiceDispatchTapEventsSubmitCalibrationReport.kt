/*
 * Reports a tap rule's calibration request result to the service when valid() still holds.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsSubmitCalibrationReport(
    private val valid: () -> Boolean,
    private val service: UsbCaptureService,
    private val source: List<Int>,
    private val rule: TapRule,
    private val done: () -> Unit,
) : (CalibrationRequestResult) -> Unit {
    override fun invoke(result: CalibrationRequestResult) {
        if (valid()) {
            val accepted = result == CalibrationRequestResult.SUBMITTED
            if (accepted) {
                // Only a SUBMITTED result advances the shared double-tap calibration sequence.
                UsbCaptureService.sharedDoubleTapCalibrationSequence += 1L
            }
            service.reportTapAction(source, rule.action, accepted)
        }
        // done runs even when valid() is false, so completion never waits on the report.
        done()
    }
}
