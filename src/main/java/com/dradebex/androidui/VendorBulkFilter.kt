/*
 * Predicate true only for interfaces whose class is the vendor-specific class; subclass and
 * protocol are ignored.
 */
package com.dradebex.androidui

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

/** Match a vendor-specific interface (class 255). */
internal object VendorBulkFilter : (UsbInterface) -> Boolean {
    override fun invoke(usbInterface: UsbInterface): Boolean =
        usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
}
