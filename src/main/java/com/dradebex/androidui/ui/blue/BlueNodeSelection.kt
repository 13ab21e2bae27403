/*
 * Reads the selected node's quaternion from the flat snapshot array. It returns null for an index
 * outside 0..14, a short array, a battery value that is not finite or is at most 0.5, or a
 * quaternion with non-finite parts or a degenerate squared norm.
 */
package com.dradebex.androidui.ui.blue

// Each node occupies 50 floats in the snapshot array; the quaternion sits at offsets 2..5.
fun selectedNodeQuaternion(selected: Int?, snapshots: FloatArray?): FloatArray? {
    if (selected == null || selected !in 0 until 15 || snapshots == null) return null
    // Example: selected = 3 gives base 150, with battery at 150 and the quaternion at 152..155.
    val index = selected * 50
    if (snapshots.size < index + 50) return null
    val battery = snapshots[index]
    if (battery <= 0.5f || battery.isInfinite() || battery.isNaN()) return null
    val values = snapshots.copyOfRange(index + 2, index + 6)
    val norm = values.fold(0.0) { sum, value -> sum + value.toDouble() * value.toDouble() }
    return values.takeIf {
        it.all(Float::isFinite) &&
            norm > 1.0e-10 &&
            norm <= Float.MAX_VALUE
    }
}
