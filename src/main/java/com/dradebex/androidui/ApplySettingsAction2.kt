/*
 * Builds a no-argument callback that returns the Boolean applySettings yields on each call.
 */
package com.dradebex.androidui

internal fun ApplySettingsAction2(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): () -> Boolean = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
