/*
 * Turns each task into a later run by posting it through the service's statusHandler.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsPost(
    private val service: UsbCaptureService,
) : (() -> Unit) -> Unit {
    override fun invoke(task: () -> Unit) {
        service.statusHandler.post { task() }
    }
}
