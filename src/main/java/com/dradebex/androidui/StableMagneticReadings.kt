/*
 * Turns per-node magnetic readings into display text and into a level for each of 15 nodes, judged
 * by how far each online node's reading lies from a reference average of the group.
 */
package com.dradebex.androidui

import kotlin.math.abs

internal fun stableMagneticDisplay(nodeId: Int, online: Boolean, readings: IntArray?): String = when {
    // Offline nodes and ids outside 0..14 show a dash, and so do missing or negative readings.
    !online || nodeId !in 0..14 -> "—"
    else -> readings?.getOrNull(nodeId)?.takeIf { it >= 0 }?.toString() ?: "—"
}

internal fun magneticLevels(onlineMask: Int, readings: IntArray?): List<MagneticLevel?> {
    val online = (0 until 15).mapNotNull { nodeId ->
        val reading = readings?.getOrNull(nodeId)
        // A node counts only when its bit in onlineMask is set and its reading is present and
        // non-negative.
        if (((1 shl nodeId) and onlineMask) != 0 && reading != null && reading >= 0) nodeId to reading else null
    }
    if (online.isEmpty()) return List(15) { null }
    // With enough nodes online, nodes 5 and 6 are left out of the reference and the extremes are trimmed.
    val sampled = if (online.size >= 8) online.filterNot { it.first == 5 || it.first == 6 } else online
    val sorted = sampled.map { it.second }.sorted()
    val average = (if (online.size >= 8) sorted.drop(1).dropLast(1) else sorted).average()
    val levels = online.associate { (nodeId, reading) ->
        val deviation = abs(reading - average)
        nodeId to when {
            // With an average of 50, a reading of 54 is NORMAL, 55 is WARNING, and 60 or 40 is
            // DANGER.
            deviation >= 10.0 -> MagneticLevel.DANGER
            deviation > 4.0 -> MagneticLevel.WARNING
            else -> MagneticLevel.NORMAL
        }
    }
    // The result always has 15 entries, with null for every node that did not count as online.
    return List(15) { levels[it] }
}
