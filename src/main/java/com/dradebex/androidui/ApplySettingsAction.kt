/*
 * Builds a no-argument callback that runs applySettings and returns its Boolean result.
 */
package com.dradebex.androidui

internal fun ApplySettingsAction(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): () -> Boolean = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
