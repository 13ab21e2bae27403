/*
 * Each toggle change reruns applySettings with the captured store; the Boolean is unused.
 */
package com.dradebex.androidui

internal fun BooleanApplySettings17(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): (Boolean) -> Unit = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
