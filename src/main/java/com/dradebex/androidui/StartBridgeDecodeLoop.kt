/*
 * Wraps service.decodeLoop as a () -> Unit that runs on the calling thread.
 */
package com.dradebex.androidui

internal class StartBridgeDecodeLoop(
    private val service: UsbCaptureService,
) : () -> Unit {
    override fun invoke() = service.decodeLoop()
}
