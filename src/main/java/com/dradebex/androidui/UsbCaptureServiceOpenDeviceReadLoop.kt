/*
 * Wraps the service's readLoop as a no-argument function to run.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceOpenDeviceReadLoop(
    private val service: UsbCaptureService,
) : () -> Unit {
    override fun invoke() {
        service.readLoop()
    }
}
