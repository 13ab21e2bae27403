/*
 * Creates, through remember, every MutableState the shell shares, seeding a few of them from the
 * settings store, and passes the holders themselves rather than their values, so a write from any
 * receiver is seen by all. Three LaunchedEffects keyed on Unit run for the composition's whole
 * life: the start-up applies, the sensor poller and the pose loop. The other effects are keyed on
 * state values and restart whenever those values change. DradebexAndroidUiBoxContent receives the
 * holders inside BoxWithConstraints, and the shutdown confirmation is layered after it while its
 * flag is set.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.BlueOrientation
import com.dradebex.androidui.ui.blue.BlueShutdownConfirmation
import com.dradebex.androidui.ui.blue.OperationNoticeQueue

/**
 * The root of the screen. It owns every state holder the shell shares, starts the pollers and the
 * start-up applies, and hands the holders to DradebexAndroidUiBoxContent.
 */
@Composable
internal fun DradebexAndroidUi(
    renderSurface: SurfaceView,
    settingsStore: UiSettingsStore,
    onOfflineLoadRequested: () -> Unit = DradebexAndroidUiEmptyAction,
    onBundledOfflineLoadRequested: (String) -> Long = DradebexAndroidUiNoIdMapper,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val activePanel = remember { mutableStateOf<Panel?>(null) }
    val calibrationDialogVisible = remember { mutableStateOf(false) }
    val calibrationKind = remember { mutableStateOf("") }
    val actionCalibrationPhase = remember { mutableStateOf<ActionCalibrationPhase?>(null) }
    val tapReturnPanel = remember { mutableStateOf<Panel?>(null) }
    val dashboardPage = remember { mutableStateOf(BlueDashboardPage.CONTROLS) }
    val liveNodes = remember { mutableStateOf<List<SensorNodeUi>>(emptyList()) }
    val receiverConnected = remember { mutableStateOf(false) }
    // The bridge state is collected from the service's flow, so any change to it recomposes the
    // screen.
    val bridgeState = UsbCaptureService.mutableBridgeState.collectAsState()
    val skeletonDiagramTransform = remember { SkeletonDiagramTransform() }
    val showShutdownConfirmation = remember { mutableStateOf(false) }
    val selectedNode = remember { mutableStateOf<Int?>(null) }
    val actionCalibrationProgress = remember { mutableStateOf<ActionCalibrationProgress?>(null) }
    val skeletonDiagramDisplay = remember { mutableStateOf<SkeletonDiagramDisplay?>(null) }
    // This value is read from the store only on first composition. Later writes reach the holder
    // only through code that sets it directly.
    val previewEnabled = remember { mutableStateOf(settingsStore.getBoolean("render.preview.enabled", true)) }
    val oscEnabled = remember { mutableStateOf(settingsStore.getBoolean("output.vrchat_osc.enabled", true)) }
    val lastOutputLogSignature = remember { mutableStateOf("") }
    val operationNotices = remember { OperationNoticeQueue() }
    val selectedCubePoseValid = remember { mutableStateOf(false) }
    val headingSyncPending = remember { mutableStateOf(false) }
    val uiScope = rememberCoroutineScope()
    val calibrationHeightUi = remember { mutableStateOf(HmdCalibrationHeight()) }
    val calibrationStatusTracking = remember { mutableStateOf(false) }
    val calibrationDialogText = remember { mutableStateOf("") }
    val fixedLandscape = remember { mutableStateOf(settingsStore.getBoolean(BlueOrientation.KEY_FIXED_LANDSCAPE, false)) }
    val settingsPage = remember { mutableStateOf(SettingsPage.HARDWARE) }
    val offlineMessage = remember { mutableStateOf("") }
    val websocketListening = remember { mutableStateOf(false) }
    val offlinePlaying = remember { mutableStateOf(false) }
    val offlineLooping = remember { mutableStateOf(settingsStore.getBoolean("offline.playback.looping", false)) }
    val offlineFrameCount = remember { mutableStateOf(0L) }
    val offlineCurrentFrame = remember { mutableStateOf(0L) }
    val recording = remember { mutableStateOf(false) }
    val recordingFrameCount = remember { mutableStateOf(0L) }
    val recordingPath = remember { mutableStateOf("") }
    val headingPresentation = remember { mutableStateOf<HeadingCalibrationPresentation?>(null) }
    // Poller bookkeeping. The double-tap sequence starts at the service's current value, so only a
    // calibration started after the screen opened brings up the dialog.
    val lastWebsocketListening = remember { mutableStateOf<Boolean?>(null) }
    val lastDoubleTapCalibration = remember { mutableStateOf(UsbCaptureService.doubleTapCalibrationSequence()) }
    val lastLoggedNodeCount = remember { mutableStateOf<Int?>(null) }
    // The anti-magnetic switch is stored, then the sensor settings are sent again.
    val onAntiMagneticChanged: (Boolean) -> Unit = remember(settingsStore, renderSurface) {
        { enabled: Boolean ->
            settingsStore.putBoolean(UiSettingsStore.KEY_ANTI_MAGNETIC_MODE, enabled)
            // The new value is written before the sensor settings are sent, so they are sent from
            // the updated store. Remembering the callback per store and surface keeps its identity
            // stable across recompositions.
            applySensorSettings(settingsStore, renderSurface)
        }
    }

    // Stored capture, output, headset, retargeting and skeleton settings reach the core once at start.
    LaunchedEffect(Unit) {
        // These steps run one after another in a single coroutine, once per composition.
        DradebexAndroidUiLoadSettings(settingsStore)
        startOutputConfiguration(settingsStore, oscEnabled, lastOutputLogSignature, operationNotices)
        applyHmdSettingsOnStart(renderSurface, settingsStore)
        redirectSettingsCheck(settingsStore, operationNotices)
        // applySkeletonSettings reports success as a Boolean. On false, an error-level notice is
        // queued for display.
        if (!MainActivity.applySkeletonSettings(SkeletonParameters.load(settingsStore).toFloatArray())) {
            operationNotices.showMessage("骨架参数应用失败，请查看核心日志", level = KeyLogLevel.ERROR)
        }
    }
    LaunchedEffect(Unit) {
        // The poller receives every holder it updates, including the bookkeeping values above, and
        // runs for the composition's whole life alongside the pose loop.
        pollDradebexSensorState(
            settingsStore, renderSurface, offlineFrameCount, offlineCurrentFrame, offlinePlaying,
            websocketListening, lastWebsocketListening, recording, recordingFrameCount, recordingPath,
            receiverConnected, actionCalibrationPhase, actionCalibrationProgress, headingPresentation,
            calibrationDialogVisible, calibrationStatusTracking, calibrationKind, lastDoubleTapCalibration,
            calibrationHeightUi, calibrationDialogText, liveNodes, selectedNode, lastLoggedNodeCount,
        )
    }
    LaunchedEffect(Unit) {
        DradebexAndroidUiPoseLoop(selectedCubePoseValid, previewEnabled, selectedNode)
    }
    // The fast poll runs while an action calibration or an unfinished heading calibration is shown.
    val calibrationRunning = actionCalibrationPhase.value != null || headingPresentation.value?.finished == false
    // Keyed on the Boolean, so the fast poll is cancelled and relaunched only when calibration
    // starts or stops, not on each phase change. For example, a presentation with finished false
    // gives true, while a null presentation with a null phase gives false.
    LaunchedEffect(calibrationRunning) {
        calibrationStatusPolling(
            actionCalibrationPhase, headingPresentation, actionCalibrationProgress,
            calibrationStatusTracking, calibrationKind, calibrationDialogText,
        )
    }
    // Each new status text restarts the auto-close wait of a visible dialog.
    LaunchedEffect(calibrationDialogVisible.value, calibrationDialogText.value, actionCalibrationPhase.value) {
        // While the dialog is hidden this effect does nothing, and any earlier wait has already
        // been cancelled by the key change.
        if (calibrationDialogVisible.value) {
            dismissCalibrationDialog(
                calibrationKind, actionCalibrationPhase, calibrationHeightUi, calibrationDialogText,
                calibrationDialogVisible, calibrationStatusTracking,
            )
        }
    }
    // This re-runs whenever the dashboard page, the open panel or the dialog visibility changes.
    LaunchedEffect(dashboardPage.value, activePanel.value, calibrationDialogVisible.value) {
        syncShutdownConfirmation(dashboardPage, activePanel, calibrationDialogVisible, showShutdownConfirmation)
    }
    val notice = operationNotices.current
    // Keyed on the current notice, so each new notice cancels the previous expiry wait and starts
    // its own.
    LaunchedEffect(notice) {
        expireOperationNotice(notice, operationNotices)
    }
    // Each disposable effect is disposed and registered again when its key, the store or the
    // lifecycle owner, changes.
    DisposableEffect(settingsStore, effect = OscEnabledDisposableEffect(settingsStore, oscEnabled))
    DisposableEffect(lifecycleOwner, effect = DradebexAndroidUiObserverEffect(lifecycleOwner, showShutdownConfirmation))

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The builder returns a function that is invoked with the BoxWithConstraints scope, so the
        // content can read the available size. Its arguments are positional and must stay in this
        // order.
        DradebexAndroidUiBoxContent(
            BlueOrientation.isHorizonOs(context),
            activePanel,
            calibrationDialogVisible,
            calibrationKind,
            actionCalibrationPhase,
            tapReturnPanel,
            dashboardPage,
            renderSurface,
            settingsStore,
            liveNodes,
            receiverConnected,
            bridgeState,
            skeletonDiagramTransform,
            notice,
            onAntiMagneticChanged,
            showShutdownConfirmation,
            selectedNode,
            actionCalibrationProgress,
            skeletonDiagramDisplay,
            previewEnabled,
            oscEnabled,
            lastOutputLogSignature,
            operationNotices,
            selectedCubePoseValid,
            headingSyncPending,
            uiScope,
            calibrationHeightUi,
            calibrationStatusTracking,
            calibrationDialogText,
            fixedLandscape,
            settingsPage,
            onOfflineLoadRequested,
            onBundledOfflineLoadRequested,
            offlineMessage,
            websocketListening,
            offlinePlaying,
            offlineLooping,
            offlineFrameCount,
            offlineCurrentFrame,
            recording,
            recordingFrameCount,
            recordingPath,
            headingPresentation,
        ).invoke(this)
    }
    // The confirmation appears only while its flag is set. The dismiss action is remembered
    // against the flag holder, while the confirm action is rebuilt on each recomposition.
    if (showShutdownConfirmation.value) {
        BlueShutdownConfirmation(
            onDismiss = remember(showShutdownConfirmation) { DismissShutdownConfirmation(showShutdownConfirmation) },
            onConfirm = ShutdownConfirmAction(
                showShutdownConfirmation, renderSurface, uiScope, calibrationHeightUi, calibrationDialogVisible,
                calibrationKind, calibrationStatusTracking, calibrationDialogText, operationNotices, oscEnabled,
                headingSyncPending, settingsStore,
            ),
        )
    }
}
