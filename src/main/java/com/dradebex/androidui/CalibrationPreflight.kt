/*
 * Runs the readiness checks that must pass before a calibration starts. Each check returns null
 * when it passes, or else a user-facing message that names the first problem it finds.
 * actionPoseError runs its checks in a fixed order: the receiver, the settle time, whether any
 * nodes exist, firmware, and then the body layout. The layout check uses logicalNodeIds, which
 * removes IDs 5 and 6 when feet are worn as shoulders. shouldUseNoFootModel uses the same mapping.
 * The functions hold no state.
 */
package com.dradebex.androidui

object CalibrationPreflight {
    const val MIN_SIGNAL_QUALITY = 93f
    const val CONNECTION_SETTLE_MS = 4_000L
    const val MIN_ACTION_FIRMWARE = 9

    private val coreNodeIds = setOf(1, 2, 3, 4)

    /**
     * Every expected ID is checked, not just the nodes present. A missing node, a NaN or infinite
     * quality, or a quality below 93 counts as weak. For example, expected {1, 2}, with node 1
     * absent and node 2 at 90, lists "1, 2" in ascending order.
     */
    fun actionSignalError(nodes: List<CalibrationNodeStatus>, expectedNodeIds: Set<Int>): String? {
        val current = nodes.associateBy { it.id }
        val weak = expectedNodeIds.sorted().filter { id ->
            val quality = current[id]?.quality
            quality == null || !quality.isFinite() || quality < MIN_SIGNAL_QUALITY
        }
        if (weak.isEmpty()) return null
        return "节点信号质量低于 ${MIN_SIGNAL_QUALITY.toInt()}% 或暂不可用：${weak.joinToString()}"
    }

    fun actionPoseError(
        receiverReady: Boolean,
        connectedForMs: Long,
        nodes: List<CalibrationNodeStatus>,
        options: CalibrationOptionsSnapshot
    ): String? {
        if (!receiverReady) return "USB 接收器尚未就绪"
        if (connectedForMs < CONNECTION_SETTLE_MS) return "USB 连接尚未稳定"
        if (nodes.isEmpty()) return "没有在线传感器"
        // Every node below v9 is listed as id(vN), and this check runs before any layout check.
        val belowMinimum = nodes.filter { it.firmwareVersion < MIN_ACTION_FIRMWARE }
        if (belowMinimum.isNotEmpty()) {
            return "节点固件低于 v$MIN_ACTION_FIRMWARE：" +
                belowMinimum.joinToString { "${it.id}(v${it.firmwareVersion})" }
        }
        val present = logicalNodeIds(nodes.map { it.id }.toSet(), options)
        val incompleteCore = present.intersect(coreNodeIds)
        // Leg nodes must be worn all together or not at all. For example, present {0, 1, 2} gives
        // incompleteCore {1, 2}, which is rejected.
        if (incompleteCore.isNotEmpty() && incompleteCore != coreNodeIds) {
            return "腿部节点需同时佩戴 1、2、3、4；当前为 ${incompleteCore.sorted()}"
        }
        // A layout is accepted with the full leg set, or with ID 0, 9 or 10 present.
        val validBodyLayout = present.containsAll(coreNodeIds) || 0 in present || 9 in present || 10 in present
        if (!validBodyLayout) return "节点组合不符合 PC 动作校准要求"
        // A layout such as {1, 2, 3, 4} passes the earlier checks but still fails here, because it
        // has neither a waist nor a chest node.
        if (0 !in present && 7 !in present) {
            return "动作校准需要持续佩戴腰部或胸部节点（ID 0 或 7）"
        }
        return null
    }

    fun sensorError(receiverReady: Boolean, nodes: List<CalibrationNodeStatus>, type: String): String? {
        if (!receiverReady) return "USB 接收器尚未就绪"
        if (nodes.isEmpty()) return "没有在线传感器"
        // Every type except "gyro" is limited to 8 online nodes.
        if (type != "gyro" && nodes.size > 8) {
            return "磁校准最多支持 8 个在线节点，当前 ${nodes.size} 个"
        }
        return null
    }

    // When feet nodes are worn as shoulders, IDs 5 and 6 no longer count as body nodes.
    fun logicalNodeIds(nodeIds: Set<Int>, options: CalibrationOptionsSnapshot): Set<Int> =
        if (options.replaceFootAsShoulder) nodeIds - setOf(5, 6) else nodeIds

    /**
     * Returns an empty array when the option is off. Otherwise it returns whichever of 5 and 6 are
     * present, in ascending order.
     */
    fun shoulderNodeIds(nodeIds: Set<Int>, options: CalibrationOptionsSnapshot): IntArray =
        if (options.replaceFootAsShoulder) {
            nodeIds.intersect(setOf(5, 6)).sorted().toIntArray()
        } else {
            IntArray(0)
        }

    /**
     * True when 3 and 4 are both present after mapping, at least one of 5 or 6 is missing, and AI
     * is not enabled with a nonzero model version. For example, {3, 4, 5, 6} with
     * replaceFootAsShoulder maps to {3, 4}, which gives true unless AI is on with a model other
     * than 0.
     */
    fun shouldUseNoFootModel(
        nodeIds: Set<Int>,
        options: CalibrationOptionsSnapshot,
        aiEnabled: Boolean,
        modelVersion: Int
    ): Boolean {
        val logical = logicalNodeIds(nodeIds, options)
        return logical.containsAll(setOf(3, 4)) &&
            (5 !in logical || 6 !in logical) &&
            !(aiEnabled && modelVersion != 0)
    }
}
