/*
 * Adapts resetAllRedirectSettings into a String callback that ignores its argument and forwards
 * the captured onAction, settings store and resetGeneration state on every call.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal fun ResetAllRedirectAction(
    onAction: (String) -> Unit,
    settingsStore: UiSettingsStore,
    resetGeneration: MutableState<Int>,
): (String) -> Unit = {
    resetAllRedirectSettings(
        onAction = onAction,
        settingsStore = settingsStore,
        resetGeneration = resetGeneration,
    )
}
