/*
 * Applies an OSC output toggle in this order: it updates the shared flag, persists it under
 * output.vrchat_osc.enabled, and then reapplies the output configuration with the updated state
 * and store.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal class OscToggleHandler(
    private val settingsStore: UiSettingsStore,
    private val oscEnabled: MutableState<Boolean>,
    private val lastOutputLogSignature: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        oscEnabled.value = enabled
        settingsStore.putBoolean("output.vrchat_osc.enabled", enabled)
        applyOutputConfiguration(settingsStore, oscEnabled, lastOutputLogSignature, operationNotices)
    }
}
