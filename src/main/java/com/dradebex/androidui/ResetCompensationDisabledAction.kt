package com.dradebex.androidui

import androidx.compose.runtime.MutableState

/**
 * Passes only9AxisCompensationDisabled as false; the Enabled variant passes true, otherwise
 * identical.
 */
internal fun ResetCompensationDisabledAction(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    resetGeneration: MutableState<Int>,
): () -> Unit = {
    resetCompensation(
        settingsStore = settingsStore,
        onAction = onAction,
        resetGeneration = resetGeneration,
        only9AxisCompensationDisabled = false,
    )
}
