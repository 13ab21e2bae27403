/*
 * Turns a USB interface into a short id:class/subclass label, with all three numbers read straight
 * from the UsbInterface.
 */
package com.dradebex.androidui

import android.hardware.usb.UsbInterface

internal object UsbCaptureServiceOpenDeviceInterfaceLabel : (UsbInterface) -> CharSequence {
    /**
     * Id 2, class 3, subclass 1 formats as 2:3/1.
     */
    override fun invoke(usbInterface: UsbInterface): CharSequence =
        "${usbInterface.id}:${usbInterface.interfaceClass}/${usbInterface.interfaceSubclass}"
}
