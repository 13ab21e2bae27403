/*
 * Pairs a sensor node id with its chip bytes.
 */
package com.dradebex.androidui

internal data class SensorIdentity(
    val nodeId: Int,
    val chip: ByteArray,
)
