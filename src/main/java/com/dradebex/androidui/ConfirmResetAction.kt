/*
 * Handles confirming a skeleton reset by hiding the confirmation dialog and then passing the focus
 * manager, skeleton values, action callback, settings store and generation counter on to
 * resetSkeletonParameters.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

internal class ConfirmResetAction(private val showResetConfirmation: MutableState<Boolean>, private val focusManager: FocusManager, private val skeletonValues: SnapshotStateList<Float>, private val onAction: (String) -> Unit, private val settingsStore: UiSettingsStore, private val resetGeneration: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared before the reset work starts.
        showResetConfirmation.value = false
        resetSkeletonParameters(focusManager, skeletonValues, onAction, settingsStore, resetGeneration)
    }
}
