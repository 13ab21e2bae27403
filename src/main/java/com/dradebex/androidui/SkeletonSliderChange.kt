/*
 * Updates skeleton slot 0, persists the value under the skeleton_0 slider key and then pushes the
 * whole array to the core.
 */
package com.dradebex.androidui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SkeletonSliderChange(
    private val skeletonValues: SnapshotStateList<Float>,
    private val settingsStore: UiSettingsStore,
    private val onAction: (String) -> Unit,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        skeletonValues[0] = value
        // The value is saved before the push, so it stays stored even when applySkeletonSettings
        // fails.
        settingsStore.putFloat(UiSettingsStore.sliderKey("skeleton_0"), value)
        // 推送骨架参数，失败时提示
        if (!MainActivity.applySkeletonSettings(skeletonValues.toFloatArray())) {
            onAction("骨架参数更新失败，请查看核心日志")
        }
    }
}
