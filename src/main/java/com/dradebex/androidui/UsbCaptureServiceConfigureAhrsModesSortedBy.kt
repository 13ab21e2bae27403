package com.dradebex.androidui

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders by ascending id; a null element throws NullPointerException.
 */
class UsbCaptureServiceConfigureAhrsModesSortedBy : Comparator<CalibrationNodeStatus> {
        override fun compare(a: CalibrationNodeStatus?, b: CalibrationNodeStatus?): Int =
            compareValues(a!!.id, b!!.id)
    }
