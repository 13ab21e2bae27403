package com.dradebex.androidui

import kotlin.jvm.internal.Ref

/**
 * Statistics update callback for the receiver bridge. Posts the value to the
 * service's status handler and stores it in the bridge state while this
 * bridge is still the active one.
 */
internal class StartBridgeStatsUpdate(
    private val service: UsbCaptureService,
    private val bridge: Ref.ObjectRef<ReceiverBridgeTransport>,
) : (Double) -> Unit {
    override fun invoke(sentMb: Double) {
        // The check and the write both run later on the status handler, not on the caller's
        // thread.
        service.statusHandler.post {
            val current = bridge.element
                ?: throw UninitializedPropertyAccessException("lateinit property bridge has not been initialized")
            if (service.receiverBridge === current) {
                UsbCaptureService.mutableBridgeState.value =
                    UsbCaptureService.mutableBridgeState.value.copy(
                        sentMb = sentMb,
                    )
            }
        }
    }
}
