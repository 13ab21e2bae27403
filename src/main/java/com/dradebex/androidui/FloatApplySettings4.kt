/*
 * Wraps applySettings as a Float callback; the incoming value is ignored.
 */
package com.dradebex.androidui

internal fun FloatApplySettings4(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): (Float) -> Unit = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
