package com.dradebex.androidui

/**
 * Applies the current settings whenever the toggle changes; the new value itself is ignored.
 */
internal fun BooleanApplySettings1(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): (Boolean) -> Unit = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
