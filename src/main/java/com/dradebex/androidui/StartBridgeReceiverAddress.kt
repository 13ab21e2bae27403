package com.dradebex.androidui

import java.net.InetAddress

/**
 * Receiver address resolver for the receiver bridge. Reads
 * the current bridge state to resolve the receiver IP when available.
 */
internal class StartBridgeReceiverAddress(
    private val service: UsbCaptureService,
) : () -> InetAddress? {
    override fun invoke(): InetAddress? {
        val current = UsbCaptureService.mutableBridgeState.value
        // detail holds the receiver address only while receiving; a failed lookup also yields
        // null.
        if (current.status != BridgeStatus.RECEIVING) return null
        return runCatching { InetAddress.getByName(current.detail) }.getOrNull()
    }
}
