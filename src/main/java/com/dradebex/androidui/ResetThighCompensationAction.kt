package com.dradebex.androidui

import androidx.compose.runtime.MutableState

/**
 * Passes thigh as true; the lower-leg variant passes false, otherwise
 * identical.
 */
internal fun ResetThighCompensationAction(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    resetGeneration: MutableState<Int>,
): () -> Unit = {
    resetCompensation(
        settingsStore = settingsStore,
        onAction = onAction,
        resetGeneration = resetGeneration,
        thigh = true,
    )
}
