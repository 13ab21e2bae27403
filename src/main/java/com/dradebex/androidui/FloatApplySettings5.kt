/*
 * Each Float change reruns applySettings; the value and result are discarded.
 */
package com.dradebex.androidui

internal fun FloatApplySettings5(
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
): (Float) -> Unit = {
    applySettings(settingsStore = settingsStore, onAction = onAction)
}
