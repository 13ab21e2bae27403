/*
 * Confirm handler for the shutdown dialog. It holds every piece of shared UI state that
 * handleAction needs, and passes all of it along with the fixed action label. It acts only while
 * the confirmation is showing: it hides the dialog first, then runs the action. If it is called
 * again after the dialog is hidden, it does nothing.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import kotlinx.coroutines.CoroutineScope

internal class ShutdownConfirmAction(
    private val showShutdownConfirmation: MutableState<Boolean>,
    private val renderSurface: SurfaceView,
    private val uiScope: CoroutineScope,
    private val calibrationHeightUi: MutableState<HmdCalibrationHeight>,
    private val calibrationDialogVisible: MutableState<Boolean>,
    private val calibrationKind: MutableState<String>,
    private val calibrationStatusTracking: MutableState<Boolean>,
    private val calibrationDialogText: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
    private val oscEnabled: MutableState<Boolean>,
    private val headingSyncPending: MutableState<Boolean>,
    private val settingsStore: UiSettingsStore,
) : () -> Unit {
    override fun invoke() {
        // This guard stops a stale or repeated confirm from running the action twice.
        if (showShutdownConfirmation.value) {
            // Cleared before handleAction runs, so the dialog is already closed while the action
            // proceeds.
            showShutdownConfirmation.value = false
            handleAction(
                renderSurface = renderSurface,
                uiScope = uiScope,
                calibrationHeightUi = calibrationHeightUi,
                calibrationDialogVisible = calibrationDialogVisible,
                calibrationKind = calibrationKind,
                calibrationStatusTracking = calibrationStatusTracking,
                calibrationDialogText = calibrationDialogText,
                operationNotices = operationNotices,
                oscEnabled = oscEnabled,
                headingSyncPending = headingSyncPending,
                settingsStore = settingsStore,
                action = "关机",
            )
        }
    }
}
