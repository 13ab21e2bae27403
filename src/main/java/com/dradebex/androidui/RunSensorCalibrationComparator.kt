/*
 * Orders SensorIdentity values by ascending nodeId using compareValues.
 */
package com.dradebex.androidui

internal class RunSensorCalibrationComparator : Comparator<SensorIdentity> {
    override fun compare(
        o1: SensorIdentity,
        o2: SensorIdentity,
    ): Int = compareValues(o1.nodeId, o2.nodeId)
}
