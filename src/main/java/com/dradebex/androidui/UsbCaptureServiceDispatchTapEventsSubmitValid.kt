/*
 * Checks later, through the service, whether the epoch and rule captured at creation are still
 * valid.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsSubmitValid(
    private val service: UsbCaptureService,
    private val epoch: Long,
    private val rule: TapRule,
) : () -> Boolean {
    override fun invoke(): Boolean = service.tapRuleStillValid(epoch, rule)
}
