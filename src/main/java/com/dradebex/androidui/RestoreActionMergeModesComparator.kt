/*
 * Orders CalibrationNodeStatus values by ascending id using compareValues.
 */
package com.dradebex.androidui

class RestoreActionMergeModesComparator : Comparator<CalibrationNodeStatus> {
    override fun compare(
        o1: CalibrationNodeStatus,
        o2: CalibrationNodeStatus,
    ): Int = compareValues(o1.id, o2.id)
}
