/*
 * Quality and firmware details reported for one calibration node.
 */
package com.dradebex.androidui

data class CalibrationNodeStatus(
    val id: Int,
    val quality: Float,
    val firmwareVersion: Int,
    val mergeMode: Int
)
