/*
 * Callback that runs applyOutputConfiguration with the settings store, OSC flag, last output log
 * signature and notice queue captured when it was constructed.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

internal class OutputConfigurationApply(
    private val settingsStore: UiSettingsStore,
    private val oscEnabled: MutableState<Boolean>,
    private val lastOutputLogSignature: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
) : () -> Unit {
    override fun invoke() {
        applyOutputConfiguration(settingsStore, oscEnabled, lastOutputLogSignature, operationNotices)
    }
}
