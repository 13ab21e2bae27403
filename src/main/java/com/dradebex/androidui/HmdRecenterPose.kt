package com.dradebex.androidui

/**
 * One pose sample: sequence, receive time, x and z position, and yaw.
 */
data class HmdRecenterPose(
    val sequence: Long,
    val receivedNs: Long,
    val x: Double,
    val z: Double,
    val yawDegrees: Double
)
