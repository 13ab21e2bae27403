/*
 * Suspending entry point that applies the output configuration from the settings store, updating
 * the OSC state, the last log signature and the notice queue.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal suspend fun startOutputConfiguration(
    settingsStore: UiSettingsStore,
    oscEnabled: MutableState<Boolean>,
    lastOutputLogSignature: MutableState<String>,
    operationNotices: OperationNoticeQueue,
) {
    applyOutputConfiguration(settingsStore, oscEnabled, lastOutputLogSignature, operationNotices)
}
