package com.dradebex.androidui

import kotlin.jvm.internal.Ref

/**
 * Forwards receiver-bridge log messages to [BridgeLog] while this bridge is
 * still the active one; signal and LAN errors are flagged as errors.
 */
internal class StartBridgeLogCallback(
    private val service: UsbCaptureService,
    private val bridge: Ref.ObjectRef<ReceiverBridgeTransport>,
) : (Int, String) -> Unit {
    override fun invoke(
        msgId: Int,
        detail: String,
    ) {
        // An unset holder throws here, just as an uninitialized lateinit would.
        val current = bridge.element
            ?: throw UninitializedPropertyAccessException("lateinit property bridge has not been initialized")
        // Compares by identity, so messages from a replaced bridge are dropped.
        if (service.receiverBridge !== current) return
        val isError = msgId == R.string.bridge_log_signal_error || msgId == R.string.bridge_log_lan_error
        BridgeLog.add(msgId, detail, warning = isError)
    }
}
