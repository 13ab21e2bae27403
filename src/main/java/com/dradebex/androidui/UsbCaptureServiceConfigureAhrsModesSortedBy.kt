/*
 * Nodes with equal ids compare as zero, so a stable sort keeps their input order.
 */
package com.dradebex.androidui

/**
 * Orders by ascending id.
 */
class UsbCaptureServiceConfigureAhrsModesSortedBy : Comparator<CalibrationNodeStatus> {
    override fun compare(a: CalibrationNodeStatus, b: CalibrationNodeStatus): Int =
        compareValues(a.id, b.id)
}
