/*
 * Checks a tap rule through tapRuleStillValid, using the epoch captured at creation.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsValid(
    private val service: UsbCaptureService,
    private val epoch: Long,
) : (TapRule) -> Boolean {
    override fun invoke(rule: TapRule): Boolean = service.tapRuleStillValid(epoch, rule)
}
