/*
 * Builds a one-interface transport from a vendor interface's bulk endpoints and returns null when
 * it has no IN endpoint.
 */
package com.dradebex.androidui

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

/** Build a [UsbTransport] for a vendor-specific interface (treated as raw bulk). */
internal object VendorBulkTransportFactory : (UsbInterface) -> UsbTransport? {
    override fun invoke(intf: UsbInterface): UsbTransport? {
        val input = UsbCaptureService.bulkEndpoint(intf, UsbConstants.USB_DIR_IN) ?: return null
        // OUT is optional: if it is absent, the transport is still built with a null output.
        val output = UsbCaptureService.bulkEndpoint(intf, UsbConstants.USB_DIR_OUT)
        return UsbTransport(
            claimed = listOf(intf),
            input = input,
            output = output,
            label = "vendor bulk",
        )
    }
}
