package com.dradebex.androidui

import kotlin.jvm.internal.Ref

/**
 * The bridge ref is read on every chunk, so it can be filled after this listener is built.
 */
internal class BridgeChunkListener(
    private val service: UsbCaptureService,
    private val bridge: Ref.ObjectRef<ReceiverBridgeTransport>
) : (ByteArray) -> Unit {
    override fun invoke(chunk: ByteArray) {
        // Chunks from a replaced bridge are ignored; a full queue only counts the drop
        if (service.receiverBridge === bridge.element && !service.usbChunkQueue.offer(chunk)) {
            service.usbQueueDropCount.incrementAndGet()
        }
    }
}
