package com.dradebex.androidui

import androidx.compose.runtime.MutableState

/**
 * Passes thigh as false; the thigh variant passes true, otherwise
 * identical.
 */
internal fun ResetLowerLegCompensationAction(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    resetGeneration: MutableState<Int>,
): () -> Unit = {
    resetCompensation(
        settingsStore = settingsStore,
        onAction = onAction,
        resetGeneration = resetGeneration,
        thigh = false,
    )
}
