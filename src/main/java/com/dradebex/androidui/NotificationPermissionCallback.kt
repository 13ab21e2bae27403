/*
 * Handles the notification permission result; only a grant is reported to UsbCaptureService, and a
 * denial does nothing.
 */
package com.dradebex.androidui

import androidx.activity.result.ActivityResultCallback

internal object NotificationPermissionCallback : ActivityResultCallback<Boolean> {
    override fun onActivityResult(granted: Boolean) {
        if (granted) {
            UsbCaptureService.notificationPermissionChanged()
        }
    }
}
