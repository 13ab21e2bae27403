package com.dradebex.androidui

/**
 * Orders by ascending id; a null element throws NullPointerException.
 */
class UsbCaptureServiceConfigureAhrsModesSortedBy : Comparator<CalibrationNodeStatus> {
    override fun compare(a: CalibrationNodeStatus?, b: CalibrationNodeStatus?): Int =
        compareValues(a!!.id, b!!.id)
}
