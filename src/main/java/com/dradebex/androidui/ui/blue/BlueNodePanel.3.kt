package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dradebex.androidui.R
import com.dradebex.androidui.SensorNodeUi
import com.dradebex.androidui.magneticLevels
import kotlinx.coroutines.delay

/*
 * Node list panel: a filter toggle, the list header and the node list, with effects that
 * poll magnetic readings and scroll the selected node into view.
 */
@Composable
fun BlueNodeList(
    modifier: Modifier,
    nodes: List<SensorNodeUi>,
    selected: Int?,
    active: Boolean,
    onSelected: (Int) -> Unit,
    onShutdownRequested: (Int) -> Unit,
    onClose: () -> Unit
) {
    var onlineOnly by rememberSaveable { mutableStateOf(true) }
    var expandedId by remember { mutableStateOf(selected) }
    // This holds the last handled selection, so the first run of the selection effect does
    // nothing. After that, only a real change re-expands the row.
    var observedSelected by remember { mutableStateOf(selected) }
    var firstOpen by remember { mutableStateOf(true) }
    var revealId by remember { mutableStateOf<Int?>(null) }
    // This counter restarts the reveal effect even when the same id is revealed twice.
    var revealSerial by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val nodesById = nodes.associateBy { it.id }
    // One bit per node id, and only ids 0 to 14 count. Ids 0 and 2 give 0b101 = 5. A mask of 0
    // means no polling.
    val mask = nodes.fold(0) { acc, n -> if (n.id in 0 until 15) acc or (1 shl n.id) else acc }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Readings reset to null whenever active or the node set changes, so values from the previous
    // mask are never shown.
    var magneticReadings by remember(active, mask) { mutableStateOf<IntArray?>(null) }
    LaunchedEffect(active, mask, lifecycle) {
        // Polling runs only while the lifecycle is at least STARTED. It is cancelled on stop and
        // restarted on start.
        if (active && mask != 0) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            blueNodeListMagneticLoop(mask, updateReadings = { readings -> magneticReadings = readings })
        }
    }
    val magneticStates = remember(mask, magneticReadings) { magneticLevels(mask, magneticReadings) }
    // With the filter off, all 15 slots are listed, including ids with no node.
    val visibleIds = (0 until 15).filter { id -> !onlineOnly || nodesById.containsKey(id) }
    // These let the delayed reveal effect read current values after its delay instead of the
    // values captured at launch.
    val latestIds by rememberUpdatedState(visibleIds)
    val latestActive by rememberUpdatedState(active)
    val latestExpandedId by rememberUpdatedState(expandedId)
    val revealHeightPx = with(LocalDensity.current) { 150.dp.roundToPx() }
    LaunchedEffect(selected) {
        if (selected != observedSelected) {
            observedSelected = selected
            expandedId = selected
            if (active && selected != null && listState.layoutInfo.visibleItemsInfo.none { it.key == selected }) {
                revealId = selected
                revealSerial += 1
            }
        }
    }
    LaunchedEffect(active) {
        // Only the first activation jumps to the selection, without animation. Later ones keep the
        // scroll position.
        if (active && firstOpen) {
            firstOpen = false
            // The index is -1 when the selection is filtered out, and then no scroll happens.
            val selectedIndex = selected?.let(visibleIds::indexOf) ?: -1
            if (selectedIndex >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.key == selected }) {
                listState.scrollToItem(selectedIndex)
            }
        }
    }
    LaunchedEffect(revealSerial) {
        val target = revealId ?: return@LaunchedEffect
        // Wait before measuring the revealed item.
        delay(260)
        // Give up if the panel closed or another row was expanded during the wait.
        if (!latestActive || latestExpandedId != target) return@LaunchedEffect
        val index = latestIds.indexOf(target)
        if (index < 0) return@LaunchedEffect
        val layout = listState.layoutInfo
        val item = layout.visibleItemsInfo.firstOrNull { it.key == target }
        if (item == null) {
            listState.animateScrollToItem(index)
        } else {
            // Scroll by the bottom overshoot of the revealed part, never past the item's top.
            val contentEnd = minOf(item.offset + item.size, item.offset + revealHeightPx)
            val bottomOvershoot = (contentEnd - layout.viewportEndOffset).coerceAtLeast(0)
            val topOvershoot = (item.offset - layout.viewportStartOffset).coerceAtLeast(0)
            // The upward scroll is capped by the item's distance below the viewport top. For
            // example, with offset 400, size 300, reveal height 150 and viewport end 500,
            // contentEnd is 550, so dy = min(50, 400) = 50.
            val dy = minOf(bottomOvershoot, topOvershoot)
            if (dy > 0) listState.animateScrollBy(dy.toFloat())
        }
    }
    NodePageShell(title = stringResource(R.string.blue_tracker_info), onClose = onClose, modifier = modifier) {
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 4.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                BlueSegmentedToggle(
                    stringResource(R.string.blue_node_filter_all),
                    stringResource(R.string.blue_node_filter_online, nodes.size),
                    onlineOnly,
                    true,
                    { value -> onlineOnly = value }
                )
            }
            NodeListHeader()
            if (visibleIds.isEmpty()) {
                Text(
                    stringResource(R.string.blue_node_no_online),
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.body
                )
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState
                ) {
                    blueNodeListItems(
                        visibleIds = visibleIds,
                        nodesById = nodesById,
                        magneticStates = magneticStates,
                        selected = selected,
                        expandedId = expandedId,
                        revealId = revealId,
                        revealSerial = revealSerial,
                        onSelected = onSelected,
                        magneticReadings = magneticReadings,
                        onShutdownRequested = onShutdownRequested
                    )
                }
            }
        }
    }
}
