/*
 * Callback that dismisses one heading calibration presentation through UsbCaptureService by its
 * id, then refreshes the shared state from the service.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class HeadingCalibrationDismiss(
    private val heading: HeadingCalibrationPresentation,
    private val headingPresentation: MutableState<HeadingCalibrationPresentation?>,
) : () -> Unit {
    override fun invoke() {
        UsbCaptureService.dismissHeadingPresentation(heading.id)
        // The value is re-read from the service after dismissal instead of being set to null, so
        // the nullable state follows what the service now reports.
        headingPresentation.value = UsbCaptureService.headingPresentation()
    }
}
