/*
 * Requests PC heading calibration only when the validity check passes; otherwise && skips the
 * service call and yields false.
 */
package com.dradebex.androidui

import android.content.Context
import kotlin.jvm.functions.Function0

internal class PcHeadingCalibrationAction(
    private val valid: () -> Boolean,
    private val appContext: Context
) : () -> Boolean {
    override fun invoke(): Boolean =
        valid() && UsbCaptureService.requestPcHeadingCalibration(appContext)
}
