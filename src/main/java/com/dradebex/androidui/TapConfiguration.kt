/*
 * Holds the global parameters, per-node settings and rules; by default node 7 resets the origin
 * and node 0 calibrates the pose.
 */
package com.dradebex.androidui

data class TapConfiguration(
    val global: TapParameters = TapParameters(),
    val nodes: List<TapNodeConfiguration> = List(15) { TapNodeConfiguration() },
    val rules: List<TapRule> = listOf(
        TapRule("chest", 7, TapAction.RESET_ORIGIN),
        TapRule("waist", 0, TapAction.CALIBRATE_POSE),
    ),
) {
    fun parametersFor(nodeId: Int): TapParameters {
        // An id outside the node indices throws.
        val node = nodes[nodeId]
        return (if (node.followGlobal) global else node.parameters).normalized()
    }
}
