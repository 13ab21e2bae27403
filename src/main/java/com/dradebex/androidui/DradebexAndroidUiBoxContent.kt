/*
 * Builds the main screen as a full-size column with a top bar, a weighted content area and bottom
 * tabs, all driven by state holders that the caller owns. The class keeps no state of its own;
 * every callback it creates reads or writes the shared MutableState objects, so a change made here
 * causes recomposition wherever those states are read. Back presses, the nodes toggle, the home
 * tab and panel tabs all work by setting activePanel and dashboardPage, and those two values
 * decide what is shown. The content area is handed to BoxWithConstraintsContent together with most
 * of the same holders.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.OperationNotice
import com.dradebex.androidui.ui.blue.OperationNoticeQueue
import com.dradebex.androidui.ui.blue.blueWideWindow
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to the caller's state holders and callbacks, so each invocation reads
 * their current values rather than copies taken at construction.
 */
internal class DradebexAndroidUiBoxContent(
    private val isHorizonOs: Boolean,
    private val activePanel: MutableState<Panel?>,
    private val calibrationDialogVisible: MutableState<Boolean>,
    private val calibrationKind: MutableState<String>,
    private val actionCalibrationPhase: MutableState<ActionCalibrationPhase?>,
    private val tapReturnPanel: MutableState<Panel?>,
    private val dashboardPage: MutableState<BlueDashboardPage>,
    private val renderSurface: SurfaceView,
    private val settingsStore: UiSettingsStore,
    private val liveNodes: MutableState<List<SensorNodeUi>>,
    private val receiverConnected: MutableState<Boolean>,
    private val bridgeState: State<BridgeState>,
    private val skeletonDiagramTransform: SkeletonDiagramTransform,
    private val message: OperationNotice?,
    private val onAntiMagneticChanged: (Boolean) -> Unit,
    private val showShutdownConfirmation: MutableState<Boolean>,
    private val selectedNode: MutableState<Int?>,
    private val actionCalibrationProgress: MutableState<ActionCalibrationProgress?>,
    private val skeletonDiagramDisplay: MutableState<SkeletonDiagramDisplay?>,
    private val previewEnabled: MutableState<Boolean>,
    private val oscEnabled: MutableState<Boolean>,
    private val lastOutputLogSignature: MutableState<String>,
    private val operationNotices: OperationNoticeQueue,
    private val selectedCubePoseValid: MutableState<Boolean>,
    private val headingSyncPending: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val calibrationHeightUi: MutableState<HmdCalibrationHeight>,
    private val calibrationStatusTracking: MutableState<Boolean>,
    private val calibrationDialogText: MutableState<String>,
    private val fixedLandscape: MutableState<Boolean>,
    private val settingsPage: MutableState<SettingsPage>,
    private val onOfflineLoadRequested: () -> Unit,
    private val onBundledOfflineLoadRequested: (String) -> Long,
    private val offlineMessage: MutableState<String>,
    private val websocketListening: MutableState<Boolean>,
    private val offlinePlaying: MutableState<Boolean>,
    private val offlineLooping: MutableState<Boolean>,
    private val offlineFrameCount: MutableState<Long>,
    private val offlineCurrentFrame: MutableState<Long>,
    private val recording: MutableState<Boolean>,
    private val recordingFrameCount: MutableState<Long>,
    private val recordingPath: MutableState<String>,
    private val headingPresentation: MutableState<HeadingCalibrationPresentation?>,
) {
    // As an operator, invoke lets the caller write content(this) inside a BoxWithConstraints; the
    // scope's maxWidth and maxHeight select the wide or narrow layout.
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val blueWideWindow = blueWideWindow(scope.maxWidth, scope.maxHeight)
        // The external skeleton diagram depends on three things: the platform flag, the
        // wide-window result and whether the skeleton panel is open. The result is only passed
        // down to the content area.
        val useExternalSkeletonDiagram = useExternalSkeletonDiagram(
            isHorizonOs,
            blueWideWindow,
            activePanel.value == Panel.SKELETON,
        )
        Column(modifier = Modifier.fillMaxSize()) {
            // Back is intercepted while a panel, the calibration dialog or a non-default dashboard page is open.
            val backEnabled = activePanel.value != null ||
                calibrationDialogVisible.value ||
                dashboardPage.value != BlueDashboardPage.CONTROLS
            // The remember keys are the MutableState objects themselves, not their values, so the
            // lambda is kept across recompositions and reads each .value at the moment back is
            // pressed.
            val onBack: () -> Unit = remember(
                calibrationDialogVisible,
                calibrationKind,
                actionCalibrationPhase,
                activePanel,
                tapReturnPanel,
                dashboardPage,
            ) {
                {
                    // Branches are tried in priority order. For example, with the dialog open over
                    // the settings panel on the NODES page, the first back closes the dialog, the
                    // second closes settings and the third returns to CONTROLS.
                    when {
                        calibrationDialogVisible.value -> {
                            calibrationDialogVisible.value = false
                            // The kind and the action phase are cleared together with the
                            // visibility flag, so dismissing the dialog leaves no calibration
                            // selection behind.
                            calibrationKind.value = ""
                            actionCalibrationPhase.value = null
                        }
                        activePanel.value == Panel.TAP -> {
                            // Leaving the tap panel restores whatever panel opened it; if
                            // tapReturnPanel holds null, the dashboard shows again.
                            activePanel.value = tapReturnPanel.value
                        }
                        activePanel.value != null -> {
                            activePanel.value = null
                        }
                        else -> {
                            // Because of backEnabled, this branch only runs while a page other
                            // than CONTROLS is showing.
                            dashboardPage.value = BlueDashboardPage.CONTROLS
                        }
                    }
                }
            }
            // When backEnabled is false the handler is disabled, so back falls through to the
            // default handling.
            BackHandler(backEnabled, onBack)

            // Closes any open panel and switches between NODES and CONTROLS; from any other page
            // it goes to NODES.
            val toggleNodes: () -> Unit = remember(activePanel, dashboardPage) {
                {
                    activePanel.value = null
                    dashboardPage.value = if (dashboardPage.value == BlueDashboardPage.NODES) {
                        BlueDashboardPage.CONTROLS
                    } else {
                        BlueDashboardPage.NODES
                    }
                }
            }
            val nodeCount = liveNodes.value.size
            val connected = receiverConnected.value
            // Receiving needs both a receiver connection and the RECEIVING status; the bridge
            // status alone is not enough.
            val receiving = receiverConnected.value && bridgeState.value.status == BridgeStatus.RECEIVING
            // The bridge counts as waiting only while it is not yet receiving and is enabled for this device.
            val bridgeWaiting = setOf(
                BridgeStatus.OFF,
                BridgeStatus.STARTING,
                BridgeStatus.WAITING,
                BridgeStatus.INTERRUPTED,
            ).contains(bridgeState.value.status) &&
                UsbCaptureService.bridgeEnabled(renderSurface.context)
            // The P2P flag is read from the settings store with false as the default when no value
            // is stored.
            val p2pEnabled = settingsStore.getBoolean("capture.bridge.p2p", false)
            val onOpenSettings: () -> Unit = remember(activePanel) {
                { activePanel.value = Panel.SETTINGS }
            }
            // The bar's third button is help.
            val onOpenHelp: () -> Unit = remember(activePanel) {
                { activePanel.value = Panel.HELP }
            }
            TopBar(
                blueWideWindow,
                nodeCount,
                connected,
                receiving,
                bridgeWaiting,
                p2pEnabled,
                toggleNodes,
                onOpenSettings,
                onOpenHelp,
            )

            // The weight gives the content area the height left over after the top bar and bottom
            // tabs. Its own BoxWithConstraints supplies the inner constraints that invoke(this)
            // passes on.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // A new content object is built on each recomposition. It receives the same state
                // holders plus the toggleNodes lambda created above, so the nodes toggle behaves
                // the same from the content area as from the top bar.
                BoxWithConstraintsContent(
                    blueWideWindow,
                    useExternalSkeletonDiagram,
                    skeletonDiagramTransform,
                    renderSurface,
                    message,
                    dashboardPage,
                    toggleNodes,
                    activePanel,
                    tapReturnPanel,
                    onAntiMagneticChanged,
                    showShutdownConfirmation,
                    selectedNode,
                    actionCalibrationPhase,
                    actionCalibrationProgress,
                    calibrationDialogVisible,
                    skeletonDiagramDisplay,
                    previewEnabled,
                    settingsStore,
                    oscEnabled,
                    lastOutputLogSignature,
                    operationNotices,
                    selectedCubePoseValid,
                    liveNodes,
                    headingSyncPending,
                    uiScope,
                    calibrationHeightUi,
                    calibrationKind,
                    calibrationStatusTracking,
                    calibrationDialogText,
                    fixedLandscape,
                    settingsPage,
                    onOfflineLoadRequested,
                    onBundledOfflineLoadRequested,
                    offlineMessage,
                    websocketListening,
                    receiverConnected,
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

            // The tap panel is shown under the control tab.
            val selectedTab = if (activePanel.value == Panel.TAP) Panel.CONTROL else activePanel.value
            // The home tab counts as selected only with no panel open and the CONTROLS page
            // showing; the NODES page leaves no home highlight.
            val homeSelected = activePanel.value == null && dashboardPage.value == BlueDashboardPage.CONTROLS
            // Home does the same as the last back step and also closes any open panel, so one tap
            // always reaches the default dashboard.
            val onHome: () -> Unit = remember(activePanel, dashboardPage) {
                {
                    activePanel.value = null
                    dashboardPage.value = BlueDashboardPage.CONTROLS
                }
            }
            // Picking a tab sets only the panel and leaves dashboardPage alone, so closing the
            // panel later returns to whichever page was showing before.
            val onPanelSelected: (Panel) -> Unit = remember(activePanel) {
                { panel: Panel -> activePanel.value = panel }
            }
            BottomTabs(selectedTab, blueWideWindow, homeSelected, onHome, onPanelSelected)
        }
    }
}
