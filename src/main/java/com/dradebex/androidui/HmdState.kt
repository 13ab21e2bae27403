/*
 * Reads flags, ports, rates and a pose from fixed indices of a raw numeric array, treating a
 * missing array or entry as 0.0. A display pose is produced only when the array is long enough,
 * the alive flag is set and the values it needs are finite.
 */
package com.dradebex.androidui

import kotlin.math.asin
import kotlin.math.sqrt

class HmdState(private val values: DoubleArray?) {
    /**
     * Readers past index 6 still return 0.0 when the array is shorter than they need.
     */
    val available: Boolean get() = values != null && values.size >= 7

    private fun number(index: Int): Double = values?.getOrNull(index) ?: 0.0

    /**
     * A flag is set only above 0.5, so 1.0 reads true and 0.0 or a missing entry reads false.
     */
    val enabled: Boolean get() = number(0) > .5
    val listening: Boolean get() = number(1) > .5
    val alive: Boolean get() = number(2) > .5
    val receivingHeadPose: Boolean get() = enabled && listening && alive
    val selected: Boolean get() = number(3) > .5
    val port: Int get() = number(4).toInt()
    val queryPort: Int get() = number(5).toInt()
    val error: Int get() = number(6).toInt()
    val fps: Double get() = number(8)
    val eyeHeight: Double get() = number(10)
    /**
     * A null array gives the identity quaternion (0,0,0,1), but a short array gives all zeros.
     */
    val rawRotation: DoubleArray get() = DoubleArray(4) { number(12 + it) }.apply { if (values == null) set(3, 1.0) }

    internal fun oscPoseForDisplay(): HmdOscDisplayPose? {
        val raw = values ?: return null
        if (raw.size < 16 || !alive || raw[7] < 1.0 || !raw[7].isFinite() ||
            listOf(9, 10, 11, 12, 13, 14, 15).any { !raw[it].isFinite() }
        ) {
            return null
        }
        val length = sqrt(
            raw[12] * raw[12] + raw[13] * raw[13] + raw[14] * raw[14] + raw[15] * raw[15]
        )
        // A length near zero would make the normalization below divide by almost nothing; the asin
        // argument is clamped so rounding past ±1 cannot produce NaN, and the identity quaternion
        // gives yaw 0.
        if (!length.isFinite() || length < 1e-6) return null
        val qx = raw[12] / length
        val qy = raw[13] / length
        val qz = raw[14] / length
        val qw = raw[15] / length
        // Position is mirrored on the x axis; yaw is derived from the normalized quaternion.
        return HmdOscDisplayPose(
            -raw[9],
            raw[10],
            raw[11],
            Math.toDegrees(asin((2.0 * (qx * qy - qz * qw)).coerceIn(-1.0, 1.0)))
        )
    }
}
