/*
 * Wraps the service's tapActionsBusy check as a no-argument Boolean function.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsBusy(
    private val service: UsbCaptureService,
) : () -> Boolean {
    override fun invoke(): Boolean = service.tapActionsBusy()
}
