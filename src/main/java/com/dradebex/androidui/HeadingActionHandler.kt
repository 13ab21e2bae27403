/*
 * Routes dashboard action strings to handleAction, passing the shared calibration, notice, OSC,
 * pending-sync and settings state through unchanged. Only the heading-correction action is
 * special-cased before that call; every other action is forwarded exactly as given. This class
 * reads headingSyncPending but never writes it, so clearing that flag happens elsewhere.
 */
package com.dradebex.androidui

import android.view.SurfaceView

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.ui.blue.OperationNoticeQueue

import kotlinx.coroutines.CoroutineScope

internal class HeadingActionHandler(
    private val headingSyncPending: MutableState<Boolean>,
    private val oscEnabled: MutableState<Boolean>,
    private val renderSurface: SurfaceView,
    private val uiScope: CoroutineScope,
    private val calibrationHeightUi: MutableState<HmdCalibrationHeight>,
    private val calibrationDialogVisible: MutableState<Boolean>,
    private val calibrationKind: MutableState<String>,
    private val calibrationStatusTracking: MutableState<Boolean>,
    private val calibrationDialogText: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
    private val settingsStore: UiSettingsStore,
) : (String) -> Unit {
    override fun invoke(action: String) {
        // Heading correction is ignored while a sync is pending and becomes a heading sync when OSC output is on.
        if (action == "航向回正") {
            // Returning here drops repeated heading presses while the flag is set, so a second tap
            // during a sync sends nothing.
            if (headingSyncPending.value) return
            // oscEnabled is read at press time. With OSC on, the heading-sync string is sent; with
            // OSC off, the original heading-correction string passes through.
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
                action = if (oscEnabled.value) "航向同步" else action,
            )
            // Without this return, the heading action would fall through to the generic call below
            // and be handled twice.
            return
        }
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
            action = action,
        )
    }
}
