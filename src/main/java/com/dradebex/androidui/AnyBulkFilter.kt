package com.dradebex.androidui

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

/** Accept any interface that is neither a CDC communication nor a CDC data interface. */
internal object AnyBulkFilter : (UsbInterface) -> Boolean {
    /**
     * Excludes only the two CDC classes, so any other class passes, vendor-specific ones included.
     */
    override fun invoke(usbInterface: UsbInterface): Boolean =
        usbInterface.interfaceClass != UsbConstants.USB_CLASS_COMM &&
            usbInterface.interfaceClass != UsbConstants.USB_CLASS_CDC_DATA
}
