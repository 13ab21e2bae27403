@file:JvmName("AccelerationCalibrationStoreKt")

package com.dradebex.androidui

internal fun calibrationIdentities(
    snapshots: FloatArray?,
    includedNodeIds: Set<Int>? = null,
): List<SensorIdentity>? {
    // The array holds 15 nodes of 50 floats each, so it needs at least 750 entries.
    if (snapshots == null || snapshots.size < 15 * 50) return null
    val identities = mutableListOf<SensorIdentity>()
    for (node in 0 until 15) {
        if (includedNodeIds != null && node !in includedNodeIds) continue
        // A node whose first float is below 0.5 is skipped.
        if (snapshots[node * 50] < 0.5f) continue
        val identity = ByteArray(16)
        for (index in identity.indices) {
            val value = snapshots[node * 50 + 24 + index]
            // One bad byte or invalid identity discards the whole list, not just this node.
            if (!value.isFinite() || value !in 0f..255f || value != value.toInt().toFloat()) return null
            identity[index] = value.toInt().toByte()
        }
        if (!CalibrationChipCodec.valid(identity)) return null
        identities += SensorIdentity(node, identity)
    }
    return identities
}
