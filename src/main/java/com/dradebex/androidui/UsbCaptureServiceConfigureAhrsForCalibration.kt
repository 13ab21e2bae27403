/*
 * Wraps a calibration options snapshot as a function from node id to that node's merge mode.
 */
package com.dradebex.androidui

internal class UsbCaptureServiceConfigureAhrsForCalibration(
    private val options: CalibrationOptionsSnapshot,
) : (Int) -> Int {
    override fun invoke(nodeId: Int): Int = options.mergeModeFor(nodeId)
}
