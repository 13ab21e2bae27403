/*
 * Confirms a scale reset: it closes the dialog, clears focus, sets the first skeleton value to 1
 * in both the live list and stored settings, then sends the whole array to MainActivity.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

internal class ResetScaleAction(private val focusManager: FocusManager, private val skeletonValues: SnapshotStateList<Float>, private val settingsStore: UiSettingsStore, private val onAction: (String) -> Unit, private val showScaleResetConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showScaleResetConfirmation.value = false
        focusManager.clearFocus()
        skeletonValues[0] = 1f
        settingsStore.putFloat(UiSettingsStore.sliderKey("skeleton_0"), 1f)
        // When this returns false, only a message is reported; the list entry and the stored value
        // both stay at 1.
        if (!MainActivity.applySkeletonSettings(skeletonValues.toFloatArray())) {
            onAction("骨架参数更新失败，请查看核心日志")
        }
    }
}
