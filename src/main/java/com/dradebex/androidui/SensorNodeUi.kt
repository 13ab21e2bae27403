/*
 * Holds one sensor node's readings for display: battery voltage, signal strengths, magnetic
 * values, a quaternion in w, x, y, z order, acceleration and gyroscope arrays, check results and
 * firmware version.
 */
package com.dradebex.androidui

internal data class SensorNodeUi(
    val id: Int,
    val name: String,
    val batteryVoltage: Float,
    val quality: Float,
    val rssiHost: Float,
    val rssiReceiver: Float,
    val magneticNorm: Float,
    val magneticScale: Float,
    val quaternionWxyz: FloatArray,
    val acceleration: FloatArray,
    val gyroscope: FloatArray,
    val registerChecked: Boolean,
    val hardwareChecked: Int,
    val magneticX: Float,
    val magneticY: Float,
    val magneticZ: Float,
    val firmwareVersion: Int,
)
