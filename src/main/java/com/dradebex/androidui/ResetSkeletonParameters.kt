/*
 * Restores every skeleton parameter to its default. It drops focus, then sets each value in the
 * in-memory list and the store, raises resetGeneration, pushes the whole list to the core, and
 * reports the outcome through onAction.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

/** 骨架参数恢复默认：写入存储、推送核心，并让参数行重建 */
internal fun resetSkeletonParameters(
    focusManager: FocusManager,
    skeletonValues: SnapshotStateList<Float>,
    onAction: (String) -> Unit,
    settingsStore: UiSettingsStore,
    resetGeneration: MutableState<Int>,
) {
    focusManager.clearFocus()
    // skeletonValues must already hold an entry at every spec.index; setting an index past its end
    // throws.
    SkeletonParameters.all.forEach { spec ->
        skeletonValues[spec.index] = spec.defaultValue
        settingsStore.putFloat(SkeletonParameters.storageKey(spec.index), spec.defaultValue)
    }
    // Raised only after all writes, so rows rebuilt by the new generation read the default values.
    resetGeneration.value = resetGeneration.value + 1
    // The core gets the full list, not only the reset entries, and the message depends only on the
    // Boolean that applySkeletonSettings returns.
    onAction(
        if (MainActivity.applySkeletonSettings(skeletonValues.toFloatArray())) {
            "骨架参数已恢复默认值并同步到 3D"
        } else {
            "骨架默认值写入失败，请查看核心日志"
        }
    )
}
