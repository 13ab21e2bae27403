/*
 * Composes the main dashboard screen inside a box whose size is known, stacking its layers in
 * composition order. The dashboard comes first. Then, depending on state, come a side or
 * full-screen panel overlay, one of two calibration overlays, a heading calibration overlay, two
 * prompt dialogs and an inline notice pinned at the bottom. Every layer is driven by the
 * MutableState holders the class receives: their values decide what is shown. The same holders are
 * handed to small handler objects, so user actions write back into them and that recomposes this
 * content.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.BlueInlineNotice
import com.dradebex.androidui.ui.blue.OperationNotice
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import com.dradebex.androidui.ui.blue.blueWideControlsWidth
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the layout flags, render surface, settings store, notice queue, coroutine scope and state
 * holders shared with the rest of the screen, and keeps no state of its own. Because invoke reads
 * each holder through .value during composition, a write to any holder from a handler or from
 * elsewhere recomposes the part that read it.
 */
internal class BoxWithConstraintsContent(private val wideLayout: Boolean,
    private val externalSkeletonDiagram: Boolean,
    private val skeletonDiagramTransform: SkeletonDiagramTransform,
    private val renderSurface: SurfaceView,
    private val message: OperationNotice?,
    private val dashboardPageState: MutableState<BlueDashboardPage>,
    private val toggleNodes: () -> Unit,
    private val activePanelState: MutableState<Panel?>,
    private val tapReturnPanelState: MutableState<Panel?>,
    private val onAntiMagneticChanged: (Boolean) -> Unit,
    private val showShutdownConfirmationState: MutableState<Boolean>,
    private val selectedNodeState: MutableState<Int?>,
    private val actionCalibrationPhaseState: MutableState<ActionCalibrationPhase?>,
    private val actionCalibrationProgressState: MutableState<ActionCalibrationProgress?>,
    private val calibrationDialogVisibleState: MutableState<Boolean>,
    private val skeletonDiagramDisplayState: MutableState<SkeletonDiagramDisplay?>,
    private val previewEnabledState: MutableState<Boolean>,
    private val settingsStore: UiSettingsStore,
    private val oscEnabledState: MutableState<Boolean>,
    private val lastOutputLogSignatureState: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
    private val selectedCubePoseValidState: MutableState<Boolean>,
    private val liveNodesState: MutableState<List<SensorNodeUi>>,
    private val headingSyncPendingState: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val calibrationHeightUiState: MutableState<HmdCalibrationHeight>,
    private val calibrationKindState: MutableState<String>,
    private val calibrationStatusTrackingState: MutableState<Boolean>,
    private val calibrationDialogTextState: MutableState<String>,
    private val fixedLandscapeState: MutableState<Boolean>,
    private val settingsPageState: MutableState<SettingsPage>,
    private val onOfflineLoadRequested: () -> Unit,
    private val onBundledOfflineLoadRequested: (String) -> Long,
    private val offlineMessageState: MutableState<String>,
    private val websocketListeningState: MutableState<Boolean>,
    private val receiverConnectedState: MutableState<Boolean>,
    private val offlinePlayingState: MutableState<Boolean>,
    private val offlineLoopingState: MutableState<Boolean>,
    private val offlineFrameCountState: MutableState<Long>,
    private val offlineCurrentFrameState: MutableState<Long>,
    private val recordingState: MutableState<Boolean>,
    private val recordingFrameCountState: MutableState<Long>,
    private val recordingPathState: MutableState<String>,
    private val headingPresentationState: MutableState<HeadingCalibrationPresentation?>) {
    // Declared as operator invoke so an instance can be called directly as content(scope). The
    // BoxWithConstraintsScope supplies maxWidth for the side column width and the align modifier
    // used by the overlays and the notice.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Width of the side panel in wide layout, derived from the available width minus margins.
        val controlsWidth = blueWideControlsWidth((scope.maxWidth - 24.dp).coerceAtLeast(0.dp))
        // Both visibility flags require that no panel is open, so opening any panel hides the
        // controls and the nodes page together; since the page holds one value, at most one of the
        // two is true. Handlers wrapped in remember are keyed on the state holders they write, so
        // they survive recomposition and are rebuilt only when a different holder object is
        // passed. The unwrapped handlers are constructed anew on each recomposition.
        DashboardContent(
            wideLayout = wideLayout,
            externalSkeletonDiagram = externalSkeletonDiagram,
            skeletonDiagramDisplay = skeletonDiagramDisplayState.value,
            skeletonDiagramTransform = skeletonDiagramTransform,
            renderSurface = renderSurface,
            previewEnabled = previewEnabledState.value,
            onPreviewChanged = PreviewToggleHandler(settingsStore, renderSurface, previewEnabledState),
            oscEnabled = oscEnabledState.value,
            message = message,
            dashboardPage = dashboardPageState.value,
            onDashboardPageChanged = remember(dashboardPageState) { DashboardPageSelected(dashboardPageState) },
            onToggleNodes = toggleNodes,
            panelsVisible = activePanelState.value == null && dashboardPageState.value == BlueDashboardPage.CONTROLS,
            nodesPageVisible = activePanelState.value == null && dashboardPageState.value == BlueDashboardPage.NODES,
            onHomeControl = remember(activePanelState) { PanelControlSelected(activePanelState) },
            onHomeOutput = remember(activePanelState) { PanelOutputSelected(activePanelState) },
            onHomeTap = remember(tapReturnPanelState, activePanelState) { PanelTapSelected(tapReturnPanelState, activePanelState) },
            onAntiMagneticChanged = onAntiMagneticChanged,
            onPoseFilterChanged = PoseFilterToggle,
            onOscChanged = OscToggleHandler(settingsStore, oscEnabledState, lastOutputLogSignatureState, operationNotices),
            onShutdownAll = remember(showShutdownConfirmationState) { ShutdownConfirmationShow(showShutdownConfirmationState) },
            selectedNode = selectedNodeState.value,
            selectedCubePoseValid = selectedCubePoseValidState.value,
            nodes = liveNodesState.value,
            onSelectedNodeChanged = remember(selectedNodeState) { NodeSelected(selectedNodeState) },
            onShutdownRequested = ShutdownRequestHandler(renderSurface, operationNotices),
            onOutputConfigurationChanged = OutputConfigurationApply(settingsStore, oscEnabledState, lastOutputLogSignatureState, operationNotices),
            onAction = HeadingActionHandler(
                headingSyncPending = headingSyncPendingState,
                oscEnabled = oscEnabledState,
                renderSurface = renderSurface,
                uiScope = uiScope,
                calibrationHeightUi = calibrationHeightUiState,
                calibrationDialogVisible = calibrationDialogVisibleState,
                calibrationKind = calibrationKindState,
                calibrationStatusTracking = calibrationStatusTrackingState,
                calibrationDialogText = calibrationDialogTextState,
                operationNotices = operationNotices,
                settingsStore = settingsStore,
            ),
        )
        // The overlay exists only while a panel is selected, and setting activePanelState back to
        // null removes it and lets the dashboard visibility flags above turn true again. In wide
        // layout it becomes a right-hand column beside the dashboard; otherwise it covers the
        // whole box.
        activePanelState.value?.let { panel ->
            CaptureOverlay(
                modifier = if (wideLayout) {
                    // align is a member of the box scope, hence with(scope). The chain pins the
                    // column to the top-right corner, insets it 12.dp from the right and 10.dp
                    // from the bottom, and gives it controlsWidth and full height. For a maxWidth
                    // of 400.dp the width function receives 376.dp, and any maxWidth under 24.dp
                    // passes 0.dp instead of a negative width.
                    with(scope) { Modifier.align(Alignment.TopEnd) }
                        .padding(end = 12.dp, bottom = 10.dp)
                        .width(controlsWidth)
                        .fillMaxHeight()
                } else {
                    // In narrow layout the overlay fills the box and, being composed after the
                    // dashboard, is drawn above it.
                    Modifier.fillMaxSize()
                },
                wideLayout = wideLayout,
                externalSkeletonDiagram = externalSkeletonDiagram,
                skeletonDiagramTransform = skeletonDiagramTransform,
                onSkeletonDiagramDisplay = remember(skeletonDiagramDisplayState) { SkeletonDiagramHandler(skeletonDiagramDisplayState) },
                onFixedLandscapeChanged = remember(fixedLandscapeState) { FixedLandscapeToggle(fixedLandscapeState) },
                panel = panel,
                oscEnabled = oscEnabledState.value,
                websocketListening = websocketListeningState.value,
                onOutputConfigurationChanged = OutputConfigurationApply(settingsStore, oscEnabledState, lastOutputLogSignatureState, operationNotices),
                onSensorSettingsChanged = ApplySensorSettings(settingsStore, renderSurface),
                onAntiMagneticChanged = onAntiMagneticChanged,
                nodes = liveNodesState.value,
                receiverConnected = receiverConnectedState.value,
                settingsPage = settingsPageState.value,
                onSettingsPageChanged = remember(settingsPageState) { SettingsPageSelect(settingsPageState) },
                onClose = remember(activePanelState, panel, tapReturnPanelState) {
                    // Keyed on panel as well as both holders, so switching to another panel builds
                    // a fresh close handler bound to the new panel value instead of the one first
                    // captured.
                    ReturnFromTap(panel, tapReturnPanelState, activePanelState)
                },
                onOpenTap = remember(tapReturnPanelState, activePanelState) {
                    OpenTap(tapReturnPanelState, activePanelState)
                },
                onAction = HandleAction(renderSurface, uiScope, calibrationHeightUiState, calibrationDialogVisibleState, calibrationKindState, calibrationStatusTrackingState, calibrationDialogTextState, operationNotices, oscEnabledState, headingSyncPendingState, settingsStore),
                onFirmwareUpdate = FirmwareUpdateRequest(renderSurface, operationNotices),
                onFirmwareCancel = FirmwareCancelAction(renderSurface),
                onOfflineLoad = remember(onOfflineLoadRequested) { OfflineLoadAction(onOfflineLoadRequested) },
                onOfflineBundledLoad = remember(onBundledOfflineLoadRequested, offlineMessageState) {
                    // Rebuilt only when the load callback or the offline message holder it
                    // receives changes.
                    BundledOfflineLoadHandler(onBundledOfflineLoadRequested, offlineMessageState)
                },
                offlinePlaying = offlinePlayingState.value,
                offlineLooping = offlineLoopingState.value,
                offlineFrameCount = offlineFrameCountState.value,
                offlineCurrentFrame = offlineCurrentFrameState.value,
                recording = recordingState.value,
                recordingFrameCount = recordingFrameCountState.value,
                recordingPath = recordingPathState.value,
                offlineMessage = offlineMessageState.value,
                onRecordingToggle = RecordingToggle(renderSurface, recordingState, operationNotices, recordingPathState, recordingFrameCountState),
                onOfflinePlayingChanged = OfflinePlaybackToggle(renderSurface, offlinePlayingState),
                onOfflineLoopingChanged = OfflineLoopingToggle(settingsStore, offlineLoopingState),
                onClearOffline = ClearOfflineData(operationNotices),
            )
        }
        // Both calibration overlays share one visibility flag, and the kind string picks between
        // them. Only the exact value "action" shows the action overlay; every other kind falls
        // through to the progress overlay.
        if (calibrationDialogVisibleState.value) {
            if (calibrationKindState.value == "action") {
                // Status text that is empty or only whitespace is replaced by a fixed preparation
                // placeholder, so the overlay never shows a blank status.
                ActionCalibrationOverlay(
                    status              = calibrationDialogTextState.value.ifBlank { "校准准备中…" },
                    heightState         = calibrationHeightUiState.value,
                    actionPhase         = actionCalibrationPhaseState.value,
                    progress            = actionCalibrationProgressState.value,
                    onStopAction        = remember(actionCalibrationPhaseState, actionCalibrationProgressState) {
                        // Keyed on both calibration holders the stop handler receives, so it is
                        // rebuilt only if either holder object changes.
                        StopActionCalibration(actionCalibrationPhaseState, actionCalibrationProgressState)
                    },
                    onDismiss           = remember(calibrationDialogVisibleState) {
                        // Remembered per visibility holder, the same way as the progress overlay's
                        // dismiss handler below.
                        CalibrationDialogDismiss(calibrationDialogVisibleState)
                    },
                )
            } else {
                // Gets the same blank-text fallback as the action overlay, plus the current action
                // phase even for non-action kinds, with DradebexAndroidUiEmptyAction passed as its
                // finish callback.
                CalibrationProgressOverlay(
                    kind = calibrationKindState.value,
                    text = calibrationDialogTextState.value.ifBlank { "校准准备中…" },
                    height = calibrationHeightUiState.value,
                    phase = actionCalibrationPhaseState.value,
                    onFinish = DradebexAndroidUiEmptyAction,
                    onDismiss = remember(calibrationDialogVisibleState) { CalibrationDialogDismiss(calibrationDialogVisibleState) },
                )
            }
        }
        // The heading overlay is composed only while a presentation is set; otherwise nothing is
        // added for it.
        headingPresentationState.value?.let { presentation ->
            HeadingCalibrationOverlay(
                state = presentation,
                onDismiss = remember(presentation, headingPresentationState) {
                    // Keyed on the presentation itself, so each new presentation value gets a
                    // fresh dismiss handler bound to it alongside the state holder.
                    HeadingCalibrationDismiss(presentation, headingPresentationState)
                },
            )
        }
        // The prompts a calibration request may raise before it runs open as dialogs.
        SensorCalibrationPromptDialog(calibrationKindState, calibrationDialogVisibleState, calibrationStatusTrackingState, calibrationDialogTextState)
        // Unlike the sensor prompt above, this prompt is given no state arguments.
        HmdCalibrationPromptDialog()
        // Composed last, the notice is drawn above every earlier layer, including the overlays. It
        // is aligned to the bottom centre through the box scope.
        BlueInlineNotice(
            modifier = with(scope) { Modifier.align(Alignment.BottomCenter) },
        )
    }
}
