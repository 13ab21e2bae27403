/*
 * Fixes an epoch and stateSoundAction, so each tap rule and its done callback goes to
 * dispatchTapEventsSubmit with them.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsSubmit(
    private val service: UsbCaptureService,
    private val epoch: Long,
    private val stateSoundAction: TapAction?,
) : (TapRule, () -> Unit) -> Unit {
    override fun invoke(tapRule: TapRule, done: () -> Unit) {
        service.dispatchTapEventsSubmit(epoch, stateSoundAction, tapRule, done)
    }
}
