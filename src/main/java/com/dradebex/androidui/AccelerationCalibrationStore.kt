/*
 * Stores acceleration scale factors per sensor chip in private shared preferences, keyed by the
 * chip identity's encoded form, and pulls chip identities out of a flat snapshot array. Reads and
 * saves both accept only finite scales from 0.5 to 2.0, and each identity must pass
 * CalibrationChipCodec.valid.
 */
package com.dradebex.androidui

import android.content.Context
import android.content.SharedPreferences

class AccelerationCalibrationStore(context: Context) {
    private val preferences: SharedPreferences =
        context
            .applicationContext
            .getSharedPreferences("dradebex_acc_calibration_v2", Context.MODE_PRIVATE)

    fun scale(chip: ByteArray): Float? {
        if (!CalibrationChipCodec.valid(chip)) return null
        val key = CalibrationChipCodec.encode(chip)
        if (!preferences.contains(key)) return null
        // runCatching turns a failed read, such as the key holding a value that is not a float,
        // into NaN, which the finite check then turns into null.
        return preferences.runCatching { getFloat(key, Float.NaN) }
            .getOrDefault(Float.NaN)
            .takeIf { it.isFinite() && it in 0.5f..2.0f }
    }

    fun save(values: Map<Int, Pair<ByteArray, Float>>): Boolean {
        val editor = preferences.edit()
        for ((_, value) in values) {
            val (identity, scale) = value
            if (!CalibrationChipCodec.valid(identity) || !scale.isFinite() || scale !in 0.5f..2.0f) {
                continue
            }
            editor.putFloat(CalibrationChipCodec.encode(identity), scale)
        }
        return editor.commit()
    }
}

internal fun calibrationIdentities(
    snapshots: FloatArray?,
    includedNodeIds: Set<Int>? = null,
): List<SensorIdentity>? {
    // Snapshots hold 15 nodes of 50 floats each. Slot 0 marks a node as present, and slots 24 to
    // 39 hold the identity bytes as whole numbers from 0 to 255, so node 2 reads indices 124 to
    // 139. A single bad byte or identity voids the whole list.
    if (snapshots == null || snapshots.size < 15 * 50) return null
    val identities = mutableListOf<SensorIdentity>()
    for (node in 0 until 15) {
        if (includedNodeIds != null && node !in includedNodeIds) continue
        if (snapshots[node * 50] < 0.5f) continue
        val identity = ByteArray(16)
        for (index in identity.indices) {
            val value = snapshots[node * 50 + 24 + index]
            if (!value.isFinite() || value !in 0f..255f || value != value.toInt().toFloat()) return null
            identity[index] = value.toInt().toByte()
        }
        if (!CalibrationChipCodec.valid(identity)) return null
        identities += SensorIdentity(node, identity)
    }
    return identities
}
