/*
 * Predicate that is true only when both class and subclass match; a COMM interface with any other
 * subclass returns false.
 */
package com.dradebex.androidui

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

/** Match the CDC control interface (class 2, subclass 2). */
internal object CdcControlFilter : (UsbInterface) -> Boolean {
    override fun invoke(usbInterface: UsbInterface): Boolean =
        usbInterface.interfaceClass == UsbConstants.USB_CLASS_COMM &&
            usbInterface.interfaceSubclass == 2
}
