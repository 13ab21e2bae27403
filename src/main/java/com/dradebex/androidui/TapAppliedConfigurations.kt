/*
 * Remembers, for each of 15 node slots, the last effective tap configuration that was pushed
 * successfully, so apply skips unchanged nodes and callers can ask whether a node is live; every
 * method locks on this instance.
 */
package com.dradebex.androidui

internal class TapAppliedConfigurations {
    private val applied = arrayOfNulls<TapEffectiveConfiguration>(15)

    @Synchronized
    fun invalidate() {
        // Clearing forces every node to be re-sent on the next apply.
        applied.fill(null)
    }

    @Synchronized
    fun apply(
        configuration: TapConfiguration,
        configure: (Int, TapEffectiveConfiguration) -> Boolean,
    ): List<Int> {
        val failed = mutableListOf<Int>()
        for ((index, node) in configuration.nodes.withIndex()) {
            val next = TapEffectiveConfiguration(
                enabled = node.enabled,
                parameters = configuration.parametersFor(index),
            )
            if (applied[index] == next) continue
            if (configure(index, next)) {
                applied[index] = next
            } else {
                // Clearing the slot after a failed push makes the next apply retry it, even with
                // an identical configuration.
                applied[index] = null
                failed += index
            }
        }
        return failed
    }

    @Synchronized
    fun isEnabledAndCurrent(id: Int, configuration: TapConfiguration): Boolean {
        val node = configuration.nodes.getOrNull(id) ?: return false
        if (!node.enabled) return false
        // A node counts only if its enabled state and parameters match what was last pushed
        // successfully.
        return applied[id] == TapEffectiveConfiguration(true, configuration.parametersFor(id))
    }
}
