/*
 * Wraps a calibration completion callback: a CANCELLED result first posts the localized
 * HMD-cancelled notice, then every result is forwarded unchanged.
 */
package com.dradebex.androidui

import android.content.Context

internal class HmdCalibrationWarningCallback(
    private val context: Context,
    private val complete: (CalibrationRequestResult) -> Unit
) : (CalibrationRequestResult) -> Unit {
    override fun invoke(result: CalibrationRequestResult) {
        if (result == CalibrationRequestResult.CANCELLED) {
            UsbCaptureService.setCalibrationNotice(AppLanguage.string(context, R.string.hmd_cancelled))
        }
        complete(result)
    }
}
