/*
 * Wraps the service's decodeLoop as a no-argument function to run.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceOpenDeviceDecodeLoop(
    private val service: UsbCaptureService,
) : () -> Unit {
    override fun invoke() {
        service.decodeLoop()
    }
}
