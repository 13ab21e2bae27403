/*
 * Renders the body of the selected panel by choosing one composable from the panel value and
 * handing it only the state and callbacks it needs. TAP, LOG and SKELETON are drawn straight onto
 * panelBodyModifier. Every other panel sits inside a vertically scrolling Box built from that same
 * modifier. The caller supplies all inputs through the constructor and then calls the object as a
 * composable. Apart from the scroll position and two remembered room-input callbacks, it keeps no
 * state of its own, and those callbacks write into MutableState holders owned by the caller.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

/**
 * Every parameter is a val that is read only inside invoke. roomInputFocused and roomInputBounds
 * are the only values this class writes to, through the SETTINGS callbacks.
 */
internal class PanelBodyContent(
    private val panel: Panel,
    private val receiverConnected: Boolean,
    private val liveNodes: List<SensorNodeUi>,
    private val panelBodyModifier: Modifier,
    private val onAction: (String) -> Unit,
    private val onClose: () -> Unit,
    private val externalSkeletonDiagram: Boolean,
    private val skeletonDiagramTransform: SkeletonDiagramTransform,
    private val onSkeletonDiagramDisplay: (SkeletonDiagramDisplay?) -> Unit,
    private val settingsPage: SettingsPage,
    private val onOpenTap: () -> Unit,
    private val onSensorSettingsChanged: () -> Unit,
    private val onAntiMagneticChanged: (Boolean) -> Unit,
    private val oscEnabled: Boolean,
    private val websocketListening: Boolean,
    private val onOutputConfigurationChanged: () -> Unit,
    private val onOfflineLoadRequested: () -> Unit,
    private val onBundledOfflineLoadRequested: (String) -> Long,
    private val offlinePlaying: Boolean,
    private val offlineLooping: Boolean,
    private val offlineFrameCount: Long,
    private val offlineCurrentFrame: Long,
    private val onOfflinePlayingChanged: (Boolean) -> Unit,
    private val onOfflineLoopingChanged: (Boolean) -> Unit,
    private val recording: Boolean,
    private val recordingFrameCount: Long,
    private val recordingPath: String,
    private val offlineMessage: String,
    private val onRecordingToggle: (Boolean) -> Unit,
    private val onClearOffline: () -> Unit,
    private val onFixedLandscapeChanged: (Boolean) -> Unit,
    private val roomInputFocused: MutableState<Boolean>,
    private val roomInputBounds: MutableState<Rect?>,
    private val onSettingsPage: (SettingsPage) -> Unit,
    private val onFirmwareUpdate: (Boolean, Int) -> Unit,
    private val onFirmwareCancel: () -> Unit,
    private val settingsStore: UiSettingsStore,
) {
    // Must run inside composition. The if-chain first decides whether a scroll wrapper is needed,
    // then the when inside the Box picks the scrolling panel.
    @Composable
    operator fun invoke() {
        // TAP, LOG and SKELETON are resolved before the scroll wrapper, so they receive
        // panelBodyModifier unchanged.
        if (panel == Panel.TAP) {
            // When receiverConnected is false the page gets emptyList(), so it shows no nodes even
            // if liveNodes is non-empty.
            BlueTapAssignmentPage(
                if (receiverConnected) liveNodes else emptyList(),
                panelBodyModifier
            )
        } else if (panel == Panel.LOG) {
            LogPanel(panelBodyModifier)
        } else if (panel == Panel.SKELETON) {
            // The title is taken from panelTitle(panel), and in this branch panel is always
            // Panel.SKELETON.
            SkeletonPanel(
                onAction = onAction,
                onClose = onClose,
                title = panelTitle(panel),
                modifier = panelBodyModifier,
                externalSkeletonDiagram = externalSkeletonDiagram,
                diagramTransform = skeletonDiagramTransform,
                onDiagramDisplayChanged = onSkeletonDiagramDisplay
            )
        } else {
            // The bridge settings page gets rounded bottom corners and extra bottom padding.
            val roundBottom = panel == Panel.SETTINGS && settingsPage == SettingsPage.BRIDGE
            // Order matters here. clip comes before verticalScroll, so the rounded corners cut the
            // visible viewport. padding comes after it, so the 8.dp is added to the scrolled
            // content and appears below the last item. rememberScrollState sits at one call site,
            // so the offset carries over when switching between the panels handled here.
            val scrollModifier = panelBodyModifier
                .then(if (roundBottom) Modifier.clip(RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)) else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(bottom = if (roundBottom) 8.dp else 0.dp)
            Box(modifier = scrollModifier) {
                when (panel) {
                    Panel.CONTROL -> {
                        // The AI handlers are new objects built from settingsStore on every
                        // recomposition, because they are not remembered.
                        ControlPanel(
                            onTapSettings = onOpenTap,
                            onMountingSettingsChanged = onSensorSettingsChanged,
                            onAntiMagneticChanged = onAntiMagneticChanged,
                            onPoseFilterChanged = CaptureOverlayPoseFilterHandler,
                            onNoVrCacheChanged = CaptureOverlayNoVrCacheHandler,
                            onAiEnabledChanged = CaptureOverlayAiEnabledHandler(settingsStore),
                            onAiVersionChanged = CaptureOverlayAiVersionHandler(settingsStore)
                        )
                    }
                    // onAction also serves as the endpoint-changed callback, so endpoint edits
                    // travel through the same string action channel that other panels use.
                    Panel.OUTPUT -> {
                        OutputPanel(
                            oscEnabled = oscEnabled,
                            websocketListening = websocketListening,
                            onOscEndpointChanged = onOutputConfigurationChanged,
                            onEndpointChanged = onAction
                        )
                    }
                    // SKELETON, TAP and LOG have empty branches because the if-chain above has
                    // already drawn them, so these branches are never reached.
                    Panel.SKELETON -> {
                    }
                    Panel.TAP -> {
                    }
                    // Target edits are reported as strings through onAction.
                    Panel.REDIRECT -> {
                        RedirectPanel(
                            onEditTarget = onAction
                        )
                    }
                    Panel.LOG -> {
                    }
                    // Recording and offline playback values are forwarded unchanged, with no check
                    // here that offlineCurrentFrame stays below offlineFrameCount.
                    Panel.RECORDING -> {
                        RecordingPanel(
                            onLoadRequested = onOfflineLoadRequested,
                            onLoadBundledRequested = onBundledOfflineLoadRequested,
                            offlinePlaying = offlinePlaying,
                            offlineLooping = offlineLooping,
                            offlineFrameCount = offlineFrameCount,
                            offlineCurrentFrame = offlineCurrentFrame,
                            onOfflinePlayingChanged = onOfflinePlayingChanged,
                            onOfflineLoopingChanged = onOfflineLoopingChanged,
                            recording = recording,
                            recordingFrameCount = recordingFrameCount,
                            recordingPath = recordingPath,
                            offlineMessage = offlineMessage,
                            onRecordingToggle = onRecordingToggle,
                            onClearOffline = onClearOffline
                        )
                    }
                    Panel.SETTINGS -> {
                        // Keying on the MutableState holder keeps the same lambda across
                        // recompositions. It is rebuilt only when a different holder is passed in.
                        val onRoomInputFocused: (Boolean) -> Unit = remember(roomInputFocused) {
                            { focused: Boolean -> roomInputFocused.value = focused }
                        }
                        // Uses the same keying as the focus callback, so SettingsPanel receives a
                        // stable bounds updater that writes into the shared roomInputBounds.
                        val onRoomInputBoundsChanged: (Rect) -> Unit = remember(roomInputBounds) {
                            RoomInputBoundsUpdater(roomInputBounds)
                        }
                        // nodes receives liveNodes unfiltered, unlike the TAP page, which blanks
                        // them while the receiver is disconnected.
                        SettingsPanel(
                            onFixedLandscapeChanged = onFixedLandscapeChanged,
                            onRoomInputFocused = onRoomInputFocused,
                            onRoomInputBoundsChanged = onRoomInputBoundsChanged,
                            settingsPage = settingsPage,
                            onSettingsPage = onSettingsPage,
                            onAction = onAction,
                            onSensorSettingsChanged = onSensorSettingsChanged,
                            onAntiMagneticChanged = onAntiMagneticChanged,
                            nodes = liveNodes,
                            onFirmwareUpdate = onFirmwareUpdate,
                            onFirmwareCancel = onFirmwareCancel
                        )
                    }
                    // HelpPanel gets only onAction and none of the other callbacks.
                    Panel.HELP -> {
                        HelpPanel(onAction = onAction)
                    }
                }
            }
        }
    }
}
