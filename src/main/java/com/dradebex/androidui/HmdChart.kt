package com.dradebex.androidui

/**
 * The last 5 s of headset history read for the recenter chart; points share one generation.
 */
class HmdChart(val generation: Long, val points: List<HmdChartPoint>)

/**
 * One chart sample: time in ns, packet sequence, horizontal distance from the origin in metres
 * and yaw in degrees.
 */
class HmdChartPoint(val time: Long, val seq: Long, val distance: Double, val yaw: Double)
