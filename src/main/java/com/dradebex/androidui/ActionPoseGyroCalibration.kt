/*
 * Requests a gyro sensor calibration from UsbCaptureService and returns the service's Boolean
 * answer.
 */
package com.dradebex.androidui

import android.content.Context

internal class ActionPoseGyroCalibration(
    private val appContext: Context
) : () -> Boolean {
    override fun invoke(): Boolean = UsbCaptureService.requestSensorCalibration(appContext, "gyro")
}
