package com.dradebex.androidui

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

/** Build a [UsbTransport] from the interface's IN endpoint and its OUT endpoint, if any. */
internal object AnyBulkTransportFactory : (UsbInterface) -> UsbTransport? {
    override fun invoke(intf: UsbInterface): UsbTransport? {
        // Without an IN endpoint the interface is unusable, so null is returned; a missing OUT
        // endpoint still yields a transport.
        val input = UsbCaptureService.bulkEndpoint(intf, UsbConstants.USB_DIR_IN) ?: return null
        val output = UsbCaptureService.bulkEndpoint(intf, UsbConstants.USB_DIR_OUT)
        return UsbTransport(
            claimed = listOf(intf),
            input = input,
            output = output,
            label = "bulk",
        )
    }
}
