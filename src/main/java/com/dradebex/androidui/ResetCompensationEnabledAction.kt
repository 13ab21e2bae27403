package com.dradebex.androidui

import androidx.compose.runtime.MutableState

/**
 * Passes only9AxisCompensationDisabled as true; the Disabled variant passes false, otherwise
 * identical.
 */
internal fun ResetCompensationEnabledAction(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    resetGeneration: MutableState<Int>,
): () -> Unit = {
    resetCompensation(
        settingsStore = settingsStore,
        onAction = onAction,
        resetGeneration = resetGeneration,
        only9AxisCompensationDisabled = true,
    )
}
