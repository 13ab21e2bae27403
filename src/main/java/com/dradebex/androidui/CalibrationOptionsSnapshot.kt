/*
 * Holds calibration option values read from a settings store and derives per-node sensor fusion
 * choices from them. fromStore reads each key with a default and parses the comma-separated
 * six-axis node list. Non-finite floats fall back to their defaults, and numeric values are
 * clamped into fixed ranges. mergeModeFor combines sixAxisMode, that node set and the
 * new-algorithm flags into a mode code. effectiveSymmetry and needsBPose derive further flags from
 * sixAxisMode. A snapshot never changes, so picking up changed settings needs a new fromStore
 * call.
 */
package com.dradebex.androidui

/**
 * 校准模式选项快照 —— 从 [UiSettingsStore] 读取。
 *
 * 提供 [mergeModeFor] 决定每个 node 的融合模式，以及 [effectiveSymmetry]。
 */
data class CalibrationOptionsSnapshot(
    val sixAxisMode: Boolean = false,
    val antiMagneticMode: Boolean = true,
    val useFilter: Boolean = true,
    val symmetric: Boolean = true,
    val adaptive: Boolean = false,
    val adaptiveFirstWait: Float = 2.0f,
    val adaptiveNextWait: Float = 1.0f,
    val adaptiveWindow: Float = 0.5f,
    val adaptiveAngle: Int = 8,
    val voiceParallel: Boolean = false,
    val prepareSeconds: Int = 4,
    val useNewSixAxis: Boolean = true,
    val useNewNineAxis: Boolean = true,
    val replaceFootAsShoulder: Boolean = false,
    val sixAxisOutputNodeIds: Set<Int> = (0..14).toSet(),
) {
    /**
     * 按 nodeId + 模式决定 sensor merge mode。
     * - 六轴 & 该 node 在 [sixAxisOutputNodeIds] 中：新六轴 (3) / 旧六轴 (1)
     * - 其他 node 或九轴：新九轴 (4) / 旧九轴 (0)
     *
     * 注意：[sixAxisOutputNodeIds] 仅在“六轴输出模式”下生效。
     */
    fun mergeModeFor(nodeId: Int): Int {
        // Node membership only counts when sixAxisMode is on; with it off, every node, including
        // those in the set, takes a nine-axis code.
        val isSixAxis = sixAxisMode && (nodeId in sixAxisOutputNodeIds)
        return when {
            // Example: with sixAxisMode true, node 5 in the set and useNewSixAxis false, the
            // result is 1; node 20 is outside any set built by fromStore, so it gets 4 or 0.
            isSixAxis -> if (useNewSixAxis) 3 else 1
            else -> if (useNewNineAxis) 4 else 0
        }
    }

    /**
     * Symmetry is forced off in six-axis mode even when symmetric is true.
     */
    fun effectiveSymmetry(): Boolean = symmetric && !sixAxisMode

    /** 是否需要走 B-Pose —— advanced 或 six-axis 任一开启即为是 */
    fun needsBPose(advanced: Boolean): Boolean = advanced || sixAxisMode

    companion object {
        /**
         * 从 store 读一份快照，数值项会被限制在各自的有效范围内。
         */
        fun fromStore(store: UiSettingsStore): CalibrationOptionsSnapshot {
            // Blank, non-numeric or out-of-range entries are dropped and duplicates collapse, so
            // "3, x,3,20" yields {3}. An empty stored string gives an empty set, and then no node
            // takes a six-axis code.
            val ids = store.getString("calibration.six_axis.output_nodes", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14")
                .split(',')
                .mapNotNull { it.trim().toIntOrNull() }
                .filter { it in 0..14 }
                .toSet()
            // A NaN or infinite float is replaced by its default without clamping, while finite
            // values are clamped, so a first wait of 7.5 becomes 5.0. Integers are only clamped,
            // so an angle of 3 becomes 5.
            return CalibrationOptionsSnapshot(
                sixAxisMode = store.getBoolean("calibration.six_axis.enabled", false),
                antiMagneticMode = store.getBoolean("sensor.anti_magnetic.enabled", true),
                useFilter = store.getBoolean("calibration.pose_filter.enabled", true),
                symmetric = store.getBoolean("calibration.symmetric.enabled", true),
                adaptive = store.getBoolean("calibration.adaptive.enabled", false),
                adaptiveFirstWait = store.getFloat("calibration.adaptive.first_wait", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_FIRST_WAIT)
                    .takeIf { it.isFinite() }?.coerceIn(1.0f, 5.0f) ?: UiSettingsStore.DEFAULT_CAL_ADAPTIVE_FIRST_WAIT,
                adaptiveNextWait = store.getFloat("calibration.adaptive.next_wait", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_NEXT_WAIT)
                    .takeIf { it.isFinite() }?.coerceIn(0.5f, 5.0f) ?: UiSettingsStore.DEFAULT_CAL_ADAPTIVE_NEXT_WAIT,
                adaptiveWindow = store.getFloat("calibration.adaptive.window", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_WINDOW)
                    .takeIf { it.isFinite() }?.coerceIn(0.3f, 1.0f) ?: UiSettingsStore.DEFAULT_CAL_ADAPTIVE_WINDOW,
                adaptiveAngle = store.getInt("calibration.adaptive.angle", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_ANGLE).coerceIn(5, 12),
                voiceParallel = store.getBoolean("calibration.voice_prepare_parallel.enabled", false),
                prepareSeconds = store.getInt("calibration.prepare_seconds", UiSettingsStore.DEFAULT_CAL_PREPARE_SECONDS).coerceIn(1, 5),
                useNewSixAxis = store.getBoolean("calibration.six_axis.new_algorithm", true),
                useNewNineAxis = store.getBoolean("calibration.nine_axis.new_algorithm", true),
                replaceFootAsShoulder = store.getBoolean("calibration.replace_feet_as_shoulders", false),
                sixAxisOutputNodeIds = ids,
            )
        }
    }
}
