package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

/**
 * Holds the store and states that applyOutputConfiguration needs, so the UI can call it as a plain
 * () -> Unit.
 */
private class ApplyOutputConfiguration(
    private val settingsStore: UiSettingsStore,
    private val oscEnabledState: MutableState<Boolean>,
    private val lastOutputLogSignatureState: MutableState<String?>,
    private val operationNotices: OperationNoticeQueue
) : () -> Unit {
    override fun invoke() {
        applyOutputConfiguration(
            settingsStore,
            oscEnabledState,
            lastOutputLogSignatureState,
            operationNotices
        )
    }
}
