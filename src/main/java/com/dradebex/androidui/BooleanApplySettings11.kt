/*
 * Wraps applySettings as a Boolean-change callback; the new toggle value itself is ignored.
 */
package com.dradebex.androidui

internal fun BooleanApplySettings11(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): (Boolean) -> Unit = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
