/*
 * Carries the distance, yaw, interval and packet count shown in detailed logs.
 */
package com.dradebex.androidui

data class HmdRecenterDiagnostic(
    val distanceMeters: Double,
    val yawDegrees: Double,
    val intervalMillis: Long,
    val packetCount: Long
)
