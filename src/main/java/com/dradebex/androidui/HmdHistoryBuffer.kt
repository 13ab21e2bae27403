/*
 * Stores up to 450 fixed-layout pose samples of 56 bytes each in a native-order direct buffer. A
 * two-slot metadata array carries the generation (slot 0) and a liveness flag (slot 1, nonzero
 * means alive). The accessors read each sample's fields at fixed byte offsets.
 */
package com.dradebex.androidui

import java.nio.ByteBuffer
import java.nio.ByteOrder

class HmdHistoryBuffer internal constructor() {
    companion object {
        const val CAPACITY = 450
        const val SAMPLE_BYTES = 56
    }

    /**
     * Per-sample layout: longs at 0, 8 and 16 (timestamp, sequence, generation), three position
     * floats at 24–35, and four rotation floats w, x, y, z at 36–51.
     */
    val data: ByteBuffer =
        ByteBuffer.allocateDirect(CAPACITY * SAMPLE_BYTES).order(ByteOrder.nativeOrder())
    val metadata = LongArray(2)
    /**
     * Only index checks against CAPACITY are enforced, so callers must keep indices below count
     * themselves.
     */
    var count = 0
        internal set
    val generation: Long
        get() = metadata[0]
    val alive: Boolean
        get() = metadata[1] != 0L

    private fun offset(index: Int): Int {
        // Throws IllegalArgumentException outside 0..449; e.g. index 3 starts at byte 168.
        require(index in 0 until CAPACITY)
        return index * SAMPLE_BYTES
    }

    fun timestampNs(index: Int) = data.getLong(offset(index))
    fun sequence(index: Int) = data.getLong(offset(index) + 8)
    fun sampleGeneration(index: Int) = data.getLong(offset(index) + 16)
    fun position(index: Int, axis: Int): Float {
        require(axis in 0..2)
        return data.getFloat(offset(index) + 24 + axis * 4)
    }
    fun rotationWxyz(index: Int, component: Int): Float {
        require(component in 0..3)
        return data.getFloat(offset(index) + 36 + component * 4)
    }
}
