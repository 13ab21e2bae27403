package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import kotlinx.coroutines.CoroutineScope

/**
 * Binds every state handleAction may touch, so the UI can dispatch a bare action string.
 */
private class HandleAction(
    private val renderSurface: SurfaceView,
    private val uiScope: CoroutineScope,
    private val calibrationHeightUiState: MutableState<HmdCalibrationHeight>,
    private val calibrationDialogVisibleState: MutableState<Boolean>,
    private val calibrationKindState: MutableState<String>,
    private val calibrationStatusTrackingState: MutableState<Boolean>,
    private val calibrationDialogTextState: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
    private val oscEnabledState: MutableState<Boolean>,
    private val headingSyncPendingState: MutableState<Boolean>,
    private val settingsStore: UiSettingsStore
) : (String) -> Unit {
    /**
     * The action string is forwarded unchanged; nothing checks or filters it here.
     */
    override fun invoke(action: String) = handleAction(
        renderSurface,
        uiScope,
        calibrationHeightUiState,
        calibrationDialogVisibleState,
        calibrationKindState,
        calibrationStatusTrackingState,
        calibrationDialogTextState,
        operationNotices,
        oscEnabledState,
        headingSyncPendingState,
        settingsStore,
        action
    )
}
