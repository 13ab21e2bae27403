package com.dradebex.androidui

import kotlin.jvm.internal.Ref

/**
 * Rate update callback for the receiver bridge. Posts the value to the
 * service's status handler and stores it in the bridge state while this
 * bridge is still the active one.
 */
internal class StartBridgeBitrateUpdate(
    private val service: UsbCaptureService,
    private val bridge: Ref.ObjectRef<ReceiverBridgeTransport>,
) : (Double) -> Unit {
    override fun invoke(bitrateMBps: Double) {
        // The active-bridge check runs on the status handler, so a bridge replaced before the post
        // runs is ignored.
        service.statusHandler.post {
            val current = bridge.element
                ?: throw UninitializedPropertyAccessException("lateinit property bridge has not been initialized")
            if (service.receiverBridge === current) {
                UsbCaptureService.mutableBridgeState.value =
                    UsbCaptureService.mutableBridgeState.value.copy(bitrateMBps = bitrateMBps)
            }
        }
    }
}
