/*
 * Composable that shows the live node list at full size and passes selection, activity state and
 * shutdown requests to BlueNodeList unchanged.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.BlueNodeList

@Composable
internal fun NodeListContent(
    liveNodes: List<SensorNodeUi>,
    selectedNode: Int?,
    nodeListActive: Boolean,
    onSelectedNode: (Int) -> Unit,
    onShutdownRequested: (Int) -> Unit,
    onPage: (BlueDashboardPage) -> Unit,
) {
    BlueNodeList(
        modifier = Modifier.fillMaxSize(),
        nodes = liveNodes,
        selected = selectedNode,
        active = nodeListActive,
        onSelected = onSelectedNode,
        onShutdownRequested = onShutdownRequested,
        onClose = { onPage(BlueDashboardPage.CONTROLS) },
    )
}
