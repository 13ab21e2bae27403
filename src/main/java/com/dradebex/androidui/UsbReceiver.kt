/*
 * Reacts to USB attach, detach and permission broadcasts by driving the capture service's
 * connection flow. Attach and detach both rescan, and detach first closes the connection if the
 * removed device is the selected one. A permission result clears the pending flag, then opens the
 * device only if it is a target and permission was granted.
 */
package com.dradebex.androidui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

class UsbReceiver(private val service: UsbCaptureService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> service.scanAndConnect()
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device = service.getDevice(intent)
                // Devices are matched by name; a null device skips the close but the rescan still
                // runs.
                if (device != null && service.selectedDevice?.deviceName == device.deviceName) {
                    service.closeConnection()
                }
                service.scanAndConnect()
            }
            "com.dradebex.androidui.USB_PERMISSION" -> {
                service.permissionPending = false
                val device = service.getDevice(intent)
                val ok = device != null && service.isTarget(device) &&
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (ok) {
                    service.openDevice(device)
                } else {
                    // On denial, the foreground request is dropped, pending calibrations are
                    // cancelled, and any pending firmware update is cleared with a message.
                    service.usbForegroundRequested = false
                    service.refreshForegroundState()
                    service.cancelPendingCalibrations("USB 权限被拒绝，校准请求已取消")
                    service.pendingFirmwareUpdate = null
                    UsbCaptureService.sharedFirmwareRunning = false
                    UsbCaptureService.sharedFirmwareMessage = "USB 权限被拒绝，固件升级未开始"
                    service.updateNotification("等待 USB 权限")
                }
            }
        }
    }
}
