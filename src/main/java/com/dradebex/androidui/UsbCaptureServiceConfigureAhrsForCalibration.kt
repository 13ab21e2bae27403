package com.dradebex.androidui

internal class UsbCaptureServiceConfigureAhrsForCalibration(
    private val receiver: CalibrationOptionsSnapshot,
) : (Int) -> Int {
    /**
     * Maps a node id to its merge mode from the snapshot.
     */
    override fun invoke(nodeId: Int): Int = receiver.mergeModeFor(nodeId)
}
