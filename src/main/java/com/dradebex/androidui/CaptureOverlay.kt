/*
 * Frames the open panel above the dashboard and passes every panel parameter unchanged to
 * PanelBodyContent. Three pieces of state are shared with a tap handler. The panel body reports
 * whether the room-code field has focus and where it lies. onGloballyPositioned records the
 * overlay's own layout coordinates. The pointer input runs the handler for each gesture over the
 * whole surface. The title row is drawn for every panel except SKELETON.
 */
package com.dradebex.androidui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * The open panel above the dashboard: a title row with close, then the panel body. A tap outside
 * the focused room-code field clears focus, which hides the keyboard. The skeleton panel draws its
 * own title and close button.
 */
@Composable
internal fun CaptureOverlay(
    modifier: Modifier,
    wideLayout: Boolean,
    externalSkeletonDiagram: Boolean,
    skeletonDiagramTransform: SkeletonDiagramTransform,
    onSkeletonDiagramDisplay: (SkeletonDiagramDisplay?) -> Unit,
    onFixedLandscapeChanged: (Boolean) -> Unit,
    panel: Panel,
    oscEnabled: Boolean,
    websocketListening: Boolean,
    onOutputConfigurationChanged: () -> Unit,
    onSensorSettingsChanged: () -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    nodes: List<SensorNodeUi>,
    receiverConnected: Boolean,
    settingsPage: SettingsPage,
    onSettingsPageChanged: (SettingsPage) -> Unit,
    onClose: () -> Unit,
    onOpenTap: () -> Unit,
    onAction: (String) -> Unit,
    onFirmwareUpdate: (Boolean, Int) -> Unit,
    onFirmwareCancel: () -> Unit,
    onOfflineLoad: () -> Unit,
    onOfflineBundledLoad: (String) -> Long,
    offlinePlaying: Boolean,
    offlineLooping: Boolean,
    offlineFrameCount: Long,
    offlineCurrentFrame: Long,
    recording: Boolean,
    recordingFrameCount: Long,
    recordingPath: String,
    offlineMessage: String,
    onRecordingToggle: (Boolean) -> Unit,
    onOfflinePlayingChanged: (Boolean) -> Unit,
    onOfflineLoopingChanged: (Boolean) -> Unit,
    onClearOffline: () -> Unit,
) {
    val colors = BlueUi.colors
    val settingsStore = LocalUiSettingsStore.current
    val focusManager = LocalFocusManager.current
    // roomInputFocused and roomInputBounds are passed both to the panel body and to the tap
    // handler, so the body writes them and the handler reads them.
    val roomInputFocused = remember { mutableStateOf(false) }
    val roomInputBounds = remember { mutableStateOf<Rect?>(null) }
    val overlayCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Remembered per focus manager only. The three states are themselves remembered objects, so
    // the handler's reference to them stays valid across recompositions.
    val tapHandler = remember(focusManager) {
        CaptureOverlayTapHandler(focusManager, overlayCoordinates, roomInputFocused, roomInputBounds)
    }
    Surface(
        modifier = modifier
            .onGloballyPositioned { overlayCoordinates.value = it }
            .pointerInput(tapHandler) { awaitEachGesture { with(tapHandler) { invoke() } } },
        // The wide overlay floats as a card; the narrow one covers the dashboard edge to edge.
        shape = if (wideLayout) colors.shape else RectangleShape,
        color = colors.background,
        contentColor = colors.text,
        border = if (wideLayout) BorderStroke(1.dp, colors.border) else null,
    ) {
        Column {
            // The skeleton panel draws its own title and close button, so this row would duplicate
            // them.
            if (panel != Panel.SKELETON) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        panelTitle(panel),
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = BlueUiDimensions.pageTitle,
                        fontWeight = FontWeight.Bold,
                    )
                    // The close button and the panel body receive the same onClose.
                    TextButton(onClick = onClose, content = CloseSymbolLabel)
                }
            }
            // weight(1f) gives the body all height left under the title row. PanelBodyContent
            // builds a content object, and invoke() draws it in this column.
            PanelBodyContent(
                panel = panel,
                receiverConnected = receiverConnected,
                liveNodes = nodes,
                panelBodyModifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                onAction = onAction,
                onClose = onClose,
                externalSkeletonDiagram = externalSkeletonDiagram,
                skeletonDiagramTransform = skeletonDiagramTransform,
                onSkeletonDiagramDisplay = onSkeletonDiagramDisplay,
                settingsPage = settingsPage,
                onOpenTap = onOpenTap,
                onSensorSettingsChanged = onSensorSettingsChanged,
                onAntiMagneticChanged = onAntiMagneticChanged,
                oscEnabled = oscEnabled,
                websocketListening = websocketListening,
                onOutputConfigurationChanged = onOutputConfigurationChanged,
                onOfflineLoadRequested = onOfflineLoad,
                onBundledOfflineLoadRequested = onOfflineBundledLoad,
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
                onClearOffline = onClearOffline,
                onFixedLandscapeChanged = onFixedLandscapeChanged,
                roomInputFocused = roomInputFocused,
                roomInputBounds = roomInputBounds,
                onSettingsPage = onSettingsPageChanged,
                onFirmwareUpdate = onFirmwareUpdate,
                onFirmwareCancel = onFirmwareCancel,
                settingsStore = settingsStore,
            ).invoke()
        }
    }
}
