/*
 * Wires the dashboard's parameters into BlueDashboardLayout, which supplies a modifier to each of
 * its two slots and a compactPortrait flag to the controls slot. DashboardContent keeps no state
 * of its own. Every page switch, whether from the quick controls, scene settings, node list,
 * transition or preview button, goes back through onDashboardPageChanged, and the caller then
 * passes the new dashboardPage down again. DashboardPreview keeps one piece of local state, the
 * measured size of the node label, which sizes the tap area that toggles the nodes page.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dradebex.androidui.ui.blue.BlueDashboardLayout
import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.BlueNodeOverlay
import com.dradebex.androidui.ui.blue.BlueSceneControlTransition
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.OperationNotice
import com.dradebex.androidui.ui.blue.blueNodeIndicatorTap

/**
 * The home screen under the panels: the 3D preview (or, on Horizon OS while editing the skeleton,
 * the skeleton diagram) beside or above the page column. The column slides between the quick
 * controls, the scene settings and the node list.
 */
@Composable
internal fun DashboardContent(
    wideLayout: Boolean,
    externalSkeletonDiagram: Boolean,
    skeletonDiagramDisplay: SkeletonDiagramDisplay?,
    skeletonDiagramTransform: SkeletonDiagramTransform,
    renderSurface: SurfaceView,
    previewEnabled: Boolean,
    onPreviewChanged: (Boolean) -> Unit,
    oscEnabled: Boolean,
    message: OperationNotice?,
    dashboardPage: BlueDashboardPage,
    onDashboardPageChanged: (BlueDashboardPage) -> Unit,
    onToggleNodes: () -> Unit,
    panelsVisible: Boolean,
    nodesPageVisible: Boolean,
    onHomeControl: () -> Unit,
    onHomeOutput: () -> Unit,
    onHomeTap: () -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    onPoseFilterChanged: (Boolean) -> Unit,
    onOscChanged: (Boolean) -> Unit,
    onShutdownAll: () -> Unit,
    selectedNode: Int?,
    selectedCubePoseValid: Boolean,
    nodes: List<SensorNodeUi>,
    onSelectedNodeChanged: (Int) -> Unit,
    onShutdownRequested: (Int) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    onAction: (String) -> Unit,
) {
    // wideLayout selects the arrangement. The preview's online flag is true only when the selected
    // id is present in nodes, so a null selection or a node that has dropped out shows as offline.
    BlueDashboardLayout(
        wide = wideLayout,
        preview = { modifier ->
            DashboardPreview(
                modifier = modifier,
                externalSkeletonDiagram = externalSkeletonDiagram,
                skeletonDiagramDisplay = skeletonDiagramDisplay,
                skeletonDiagramTransform = skeletonDiagramTransform,
                renderSurface = renderSurface,
                previewEnabled = previewEnabled,
                message = message,
                dashboardPage = dashboardPage,
                onDashboardPageChanged = onDashboardPageChanged,
                onToggleNodes = onToggleNodes,
                selectedNode = selectedNode,
                online = nodes.any { it.id == selectedNode },
                selectedCubePoseValid = selectedCubePoseValid,
            )
        },
        controls = { modifier, compactPortrait ->
            BlueSceneControlTransition(
                modifier = modifier,
                page = dashboardPage,
                compactPortrait = compactPortrait,
                onPage = onDashboardPageChanged,
                controls = {
                    DashboardQuickControls(
                        compact = compactPortrait,
                        onAction = onAction,
                        onShutdownAll = onShutdownAll,
                        onPage = onDashboardPageChanged,
                        oscEnabled = oscEnabled,
                        onOscChanged = onOscChanged,
                        onAntiMagneticChanged = onAntiMagneticChanged,
                        onPoseFilterChanged = onPoseFilterChanged,
                        onOutputConfigurationChanged = onOutputConfigurationChanged,
                        liveNodes = nodes,
                        homeActive = panelsVisible,
                        onHomeControl = onHomeControl,
                        onHomeOutput = onHomeOutput,
                        onHomeTap = onHomeTap,
                    )
                },
                scene = {
                    DashboardSceneSettingsPanel(
                        previewEnabled = previewEnabled,
                        onPreviewChanged = onPreviewChanged,
                        onOutputConfigurationChanged = onOutputConfigurationChanged,
                        onPage = onDashboardPageChanged,
                    )
                },
                nodes = {
                    NodeListContent(
                        liveNodes = nodes,
                        selectedNode = selectedNode,
                        nodeListActive = nodesPageVisible,
                        onSelectedNode = onSelectedNodeChanged,
                        onShutdownRequested = onShutdownRequested,
                        onPage = onDashboardPageChanged,
                    )
                },
            )
        },
    )
}

/**
 * The render surface with the selected node's label, the scene-page button and the latest
 * operation notice laid over it. Tapping the cube or the label toggles the nodes page.
 */
@Composable
private fun DashboardPreview(
    modifier: Modifier,
    externalSkeletonDiagram: Boolean,
    skeletonDiagramDisplay: SkeletonDiagramDisplay?,
    skeletonDiagramTransform: SkeletonDiagramTransform,
    renderSurface: SurfaceView,
    previewEnabled: Boolean,
    message: OperationNotice?,
    dashboardPage: BlueDashboardPage,
    onDashboardPageChanged: (BlueDashboardPage) -> Unit,
    onToggleNodes: () -> Unit,
    selectedNode: Int?,
    online: Boolean,
    selectedCubePoseValid: Boolean,
) {
    val colors = BlueUi.colors
    // The label size is written by onSizeChanged on the node label and read by
    // blueNodeIndicatorTap. It is zero until the label is first laid out, and it keeps its last
    // measurement while the diagram replaces the label.
    val labelSize = remember { mutableStateOf(IntSize.Zero) }
    // The box-level tap receives !externalSkeletonDiagram together with the label size and
    // onToggleNodes, so its behaviour follows whether the skeleton diagram is shown.
    Box(
        modifier
            .clip(colors.shape)
            .background(colors.card)
            .blueNodeIndicatorTap(!externalSkeletonDiagram, labelSize.value, onToggleNodes),
    ) {
        // The diagram needs both the flag and a display. With the flag set but no display, the
        // render surface is shown instead.
        if (externalSkeletonDiagram && skeletonDiagramDisplay != null) {
            // onClose is an empty action and the header is hidden, so the diagram fills the whole
            // preview box with no close control of its own.
            SkeletonDiagram(
                index = skeletonDiagramDisplay.index,
                value = skeletonDiagramDisplay.value,
                scaledHeight = skeletonDiagramDisplay.scaledHeight,
                nodeHeight = skeletonDiagramDisplay.nodeHeight,
                title = panelTitle(Panel.SKELETON),
                onClose = DradebexAndroidUiEmptyAction,
                modifier = Modifier.fillMaxSize(),
                transform = skeletonDiagramTransform,
                showHeader = false,
            )
        } else {
            // The activity owns the SurfaceView; the native preview draws into it.
            AndroidView(
                factory = { renderSurface },
                // A double tap on the preview recenters its camera.
                modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onDoubleTap = { RecenterGestureAction() }) },
                update = KeepScreenOnSurface(previewEnabled),
            )
            // The overlay is anchored bottom-left and shows the selected id with its online and
            // pose-valid flags. Its measured size goes into labelSize, and its semantics expose it
            // as the tracker-list button that calls onToggleNodes.
            BlueNodeOverlay(
                id = selectedNode,
                online = online,
                poseValid = selectedCubePoseValid,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 8.dp, bottom = 4.dp)
                    .onSizeChanged(LabelSizeUpdater(labelSize))
                    .semantics(properties = NodeButtonTapSemantics(stringResource(R.string.blue_tracker_list), onToggleNodes)),
            )
        }
        // This is the scene-page button, highlighted while the SCENE page is shown. Its click
        // handler is built from the current page and the page callback, so it is rebuilt whenever
        // the page changes.
        Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
            IconButtonSurface(
                symbol = "≡",
                selected = dashboardPage == BlueDashboardPage.SCENE,
                onClick = DashboardPageToggle(onDashboardPageChanged, dashboardPage),
                size = 32.dp,
            )
        }
        // Only the current notice is drawn. A warning notice gets the warning border colour and
        // any other notice the accent colour. The 48 dp side padding is wider than the 6 dp inset
        // plus the 32 dp corner button, so the notice never overlaps that button.
        message?.let { notice ->
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp, start = 48.dp, end = 48.dp),
                shape = colors.controlShape,
                color = colors.card.copy(alpha = 0.92f),
                border = BorderStroke(1.dp, if (notice.warning) colors.warning else colors.accent),
            ) {
                // The notice text is passed through blueLocalizedText before display, using the
                // body font size and line height.
                Text(
                    blueLocalizedText(notice.text),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = colors.text,
                    fontSize = BlueUiDimensions.body,
                    lineHeight = BlueUiDimensions.bodyLine,
                )
            }
        }
    }
}
