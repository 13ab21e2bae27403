package com.dradebex.androidui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ParameterValueChangeAction(
    private val skeletonValues: SnapshotStateList<Float>,
    private val parameter: SkeletonParameterSpec,
    private val onAction: (String) -> Unit,
    private val settingsStore: UiSettingsStore,
) : (Float) -> Unit {
    /**
     * Writes and stores the entry first, then sends the full array. On rejection the written value
     * remains and only onAction reports it.
     */
    override fun invoke(value: Float) {
        skeletonValues[parameter.index] = value
        settingsStore.putFloat(SkeletonParameters.storageKey(parameter.index), value)
        val applied = MainActivity.applySkeletonSettings(skeletonValues.toList().toFloatArray())
        if (!applied) {
            onAction("骨架参数更新失败，请查看核心日志")
        }
    }
}
