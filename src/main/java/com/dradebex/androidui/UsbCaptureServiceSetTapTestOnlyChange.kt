/*
 * Sets the shared tapTestOnly flag. Only on an actual change does it bump the tap event epoch and
 * discard the queued events, so events from the old mode are not dispatched.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceSetTapTestOnlyChange(
    private val enabled: Boolean,
    private val service: UsbCaptureService,
) : () -> Unit {
    override fun invoke() {
        if (UsbCaptureService.tapTestOnly != enabled) {
            UsbCaptureService.tapTestOnly = enabled
            service.tapEventEpoch.incrementAndGet()
            service.consumeTapEvents()
        }
    }
}
