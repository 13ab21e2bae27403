/*
 * Each node id from 0 to 14 maps to one single-bit mask in an event bitset. The code uses those
 * masks to test an id, to keep the bits of nodes whose config did not change, and to pick which
 * rules should run.
 */
package com.dradebex.androidui

object TapEvents {
    private val masks = intArrayOf(
        8, 32, 128, 512,
        2048, 8192, 32768, 4,
        131072, 524288, 2097152, 8388608,
        33554432, 134217728, 536870912
    )

    /**
     * Ids outside 0..14 return false instead of throwing.
     */
    fun contains(events: Int, nodeId: Int): Boolean = nodeId in masks.indices && events and masks[nodeId] != 0

    fun retainUnaffected(events: Int, before: TapConfiguration, after: TapConfiguration): Int {
        // Any change to the rule list clears every bit. Otherwise a bit survives only when its
        // node's enabled flag and parameters are unchanged.
        if (before.rules != after.rules) return 0
        var retained = 0
        masks.indices.forEach { id ->
            val sameEnabled = before.nodes[id].enabled == after.nodes[id].enabled
            val sameParameters = before.parametersFor(id) == after.parametersFor(id)
            if (sameEnabled && sameParameters) retained = retained or (masks[id] and events)
        }
        return retained
    }

    fun matchingRules(events: Int, configuration: TapConfiguration): List<TapRule> =
        configuration.rules.filter {
            it.nodeId in masks.indices &&
                configuration.nodes[it.nodeId].enabled &&
                contains(events, it.nodeId) &&
                it.action != TapAction.NONE
        }
}
