/*
 * Pairs a CDC control interface with a CDC data interface from the device list and builds a
 * transport from the data interface's bulk endpoints.
 */
package com.dradebex.androidui

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

/** Build a [UsbTransport] for a CDC control interface, locating the data interface among the device's interfaces. */
internal class CdcTransportFactory(
    private val interfaces: List<UsbInterface>,
) : (UsbInterface) -> UsbTransport? {
    override fun invoke(control: UsbInterface): UsbTransport? {
        // Only the first CDC data interface in the list is used, and if there is none, no
        // transport is built.
        val data = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            ?: return null
        val input = UsbCaptureService.bulkEndpoint(data, UsbConstants.USB_DIR_IN) ?: return null
        // Here a missing OUT endpoint also yields null, so both directions must exist.
        val output = UsbCaptureService.bulkEndpoint(data, UsbConstants.USB_DIR_OUT) ?: return null
        return UsbTransport(
            claimed = listOf(control, data),
            input = input,
            output = output,
            cdcControl = control,
            label = "CDC ACM",
        )
    }
}
