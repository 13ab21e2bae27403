package com.dradebex.androidui

/**
 * Headset position in metres, x already mirrored, and yaw in degrees.
 */
class HmdOscDisplayPose(val x: Double, val y: Double, val z: Double, val yawDegrees: Double)
