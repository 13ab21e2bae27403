/*
 * Wraps applySettings as a Boolean callback, discarding both the value and its result.
 */
package com.dradebex.androidui

internal fun BooleanApplySettings18(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): (Boolean) -> Unit = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
