/*
 * Writes a slider value into skeleton slot 0, pushes the whole array to the core and reports
 * failure through onAction without persisting anything.
 */
package com.dradebex.androidui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SkeletonSliderApply(
    private val skeletonValues: SnapshotStateList<Float>,
    private val onAction: (String) -> Unit,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Index 0 must already exist, because an empty list throws here.
        skeletonValues[0] = value
        // 推送骨架参数，失败时提示
        if (!MainActivity.applySkeletonSettings(skeletonValues.toFloatArray())) {
            onAction("骨架参数更新失败，请查看核心日志")
        }
    }
}
