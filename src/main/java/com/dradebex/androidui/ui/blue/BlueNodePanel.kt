/*
 * Renders the sensor node UI: a small overlay with the selected node's name and status, a closable
 * list panel covering node ids 0 to 14, and an inline detail block for one node. BlueNodeList
 * builds a bitmask of the present ids and, while active and started, runs a magnetic polling loop
 * for that mask. It hands the ids, readings and its shared expandedId, revealId and revealSerial
 * states to blueNodeListItems. A new selected value is stored in expandedId and, after a short
 * delay, scrolled into view. Rows and the header share one set of column weights, and detail
 * numbers are formatted with Locale.US.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dradebex.androidui.MagneticLevel
import com.dradebex.androidui.R
import com.dradebex.androidui.SensorNodeUi
import com.dradebex.androidui.magneticLevels
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Row weights for the list columns, shared by NodeListHeader and NodeListRow; they total 6.65, so
 * the name column gets 2.3 / 6.65, about 35 percent of the row width.
 */
private const val kIdColumn = 0.55f
private const val kNameColumn = 2.3f
private const val kSignalColumn = 1.05f
private const val kBatteryColumn = 1.45f
private const val kMagneticColumn = 1.3f

/**
 * The index in this list is the node id, so its 15 entries line up with the ids 0 until 15 that
 * BlueNodeList lists and masks.
 */
private val nodeNames = listOf(
    R.string.blue_node_waist,
    R.string.blue_node_left_upper_leg,
    R.string.blue_node_right_upper_leg,
    R.string.blue_node_left_lower_leg,
    R.string.blue_node_right_lower_leg,
    R.string.blue_node_left_foot,
    R.string.blue_node_right_foot,
    R.string.blue_node_chest,
    R.string.blue_node_head,
    R.string.blue_node_left_upper_arm,
    R.string.blue_node_right_upper_arm,
    R.string.blue_node_left_forearm,
    R.string.blue_node_right_forearm,
    R.string.blue_node_left_hand,
    R.string.blue_node_right_hand,
)

// Out-of-range indices are clamped to the first or last node name.
@Composable
private fun nodeName(index: Int): String =
    stringResource(nodeNames[index.coerceIn(0, nodeNames.lastIndex)])

/**
 * Compact status chip; the title takes the width left over by the status text, inside a 185 dp
 * maximum.
 */
@Composable
fun BlueNodeOverlay(
    id: Int?,
    online: Boolean,
    poseValid: Boolean,
    modifier: Modifier = Modifier,
) {
    val title = if (id == null) {
        stringResource(R.string.blue_node_none)
    } else {
        stringResource(R.string.blue_node_identifier, nodeName(id), id)
    }
    // The first matching case wins: a node that is both offline and without a valid pose shows the
    // offline text.
    val state = when {
        id == null -> stringResource(R.string.blue_node_no_selection)
        !online -> stringResource(R.string.blue_node_offline)
        !poseValid -> stringResource(R.string.blue_node_pose_unavailable)
        else -> stringResource(R.string.blue_node_online)
    }
    Surface(
        modifier = modifier.widthIn(max = 185.dp),
        shape = BlueUi.colors.controlShape,
        color = Color.Black.copy(alpha = 0.65f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 10.sp,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The status text appears only for a real id, and it is highlighted only when the node
            // is both online and has a valid pose.
            if (id != null) {
                Text(
                    text = state,
                    color = if (online && poseValid) Color(0xFF9BE0B0) else Color.LightGray,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Titled card with a close button in its header; [content] is shown below a divider in form-text mode. */
@Composable
private fun NodePageShell(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = BlueUi.colors.shape,
        color = BlueUi.colors.card,
        contentColor = BlueUi.colors.text,
        border = BorderStroke(1.dp, BlueUi.colors.border),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.fieldLabel,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                val closeLabel = stringResource(R.string.hmd_close)
                TextButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(BlueUiDimensions.iconButton)
                        .semantics { contentDescription = closeLabel },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.hmd_close),
                        modifier = Modifier.size(BlueUiDimensions.icon),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(BlueUi.colors.border),
            )
            // Everything below the divider sees LocalBluePanelFormText as true; the header row
            // above it does not.
            CompositionLocalProvider(LocalBluePanelFormText provides true) {
                content()
            }
        }
    }
}

/*
 * Node list panel: a filter toggle, the list header and the node list, with effects that
 * poll magnetic readings and scroll the selected node into view.
 */
@Composable
internal fun BlueNodeList(
    modifier: Modifier,
    nodes: List<SensorNodeUi>,
    selected: Int?,
    active: Boolean,
    onSelected: (Int) -> Unit,
    onShutdownRequested: (Int) -> Unit,
    onClose: () -> Unit
) {
    // Saveable, so the online filter survives recreation; the other flags below use plain remember
    // and reset when the panel leaves composition.
    var onlineOnly by rememberSaveable { mutableStateOf(true) }
    val expandedId = remember { mutableStateOf(selected) }
    // Last selection this panel reacted to; because it starts equal to selected, the first
    // composition triggers no reveal.
    var observedSelected by remember { mutableStateOf(selected) }
    var firstOpen by remember { mutableStateOf(true) }
    val revealId = remember { mutableStateOf<Int?>(null) }
    // Bumped on every reveal request so the reveal effect restarts even when the same id is
    // requested twice in a row.
    val revealSerial = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    // For duplicate ids, associateBy keeps the last node.
    val nodesById = nodes.associateBy { it.id }
    // One bit per id in 0..14, with other ids ignored; nodes with ids 0 and 3 give 0b1001 = 9, and
    // duplicate ids set the same bit.
    val mask = nodes.fold(0) { acc, n -> if (n.id in 0 until 15) acc or (1 shl n.id) else acc }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on active and mask, so readings from an older mask or session are dropped as null as
    // soon as either changes.
    val magneticReadings = remember(active, mask) { mutableStateOf<IntArray?>(null) }
    // The loop runs only while the lifecycle is at least STARTED and is cancelled below it;
    // changing active, mask or lifecycle restarts it, and an empty mask or an inactive panel runs
    // nothing.
    LaunchedEffect(active, mask, lifecycle) {
        if (active && mask != 0) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            blueNodeListMagneticLoop(mask, updateReadings = { readings -> magneticReadings.value = readings })
        }
    }
    val magneticStates = remember(mask, magneticReadings.value) { magneticLevels(mask, magneticReadings.value) }
    // With the filter off, all 15 slots are listed; with it on, only ids that have a node.
    val visibleIds = (0 until 15).filter { id -> !onlineOnly || nodesById.containsKey(id) }
    // These wrappers let the delayed reveal effect read current values after its delay without
    // restarting whenever they change.
    val latestIds by rememberUpdatedState(visibleIds)
    val latestActive by rememberUpdatedState(active)
    val latestExpandedId by rememberUpdatedState(expandedId.value)
    val revealHeightPx = with(LocalDensity.current) { 150.dp.roundToPx() }
    // Handles a selection change from the caller: it expands that id and, if the panel is active
    // and the row is not laid out on screen, queues a reveal.
    LaunchedEffect(selected) {
        if (selected != observedSelected) {
            observedSelected = selected
            expandedId.value = selected
            if (active && selected != null && listState.layoutInfo.visibleItemsInfo.none { it.key == selected }) {
                revealId.value = selected
                revealSerial.value += 1
            }
        }
    }
    // Runs once per composition lifetime, on the first activation: it jumps without animation to
    // the selected row when that row is listed but not visible.
    LaunchedEffect(active) {
        if (active && firstOpen) {
            firstOpen = false
            // -1 when nothing is selected or the selected id is filtered out, which skips the
            // jump.
            val selectedIndex = selected?.let(visibleIds::indexOf) ?: -1
            if (selectedIndex >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.key == selected }) {
                listState.scrollToItem(selectedIndex)
            }
        }
    }
    // The first run sees serial 0 with no reveal target and returns at once.
    LaunchedEffect(revealSerial.value) {
        val target = revealId.value ?: return@LaunchedEffect
        // Wait before measuring the revealed item.
        delay(260)
        // Drop the reveal if the panel was closed or another row was expanded during the delay.
        if (!latestActive || latestExpandedId != target) return@LaunchedEffect
        val index = latestIds.indexOf(target)
        // The target can vanish from the list, for example when the online filter hides it.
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
            val dy = minOf(bottomOvershoot, topOvershoot)
            if (dy > 0) listState.animateScrollBy(dy.toFloat())
        }
    }
    // The online count in the filter label is nodes.size, which also counts nodes whose ids fall
    // outside 0..14.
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
            // Only reachable with the online filter on and no node among ids 0..14, since the
            // unfiltered list always has 15 ids.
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
                    // The list receives the mutable states themselves, not their values, so row
                    // code can change expansion, reveal and readings shared with the effects
                    // above.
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

// Header row of the node list, one muted cell per column.
@Composable
private fun NodeListHeader() {
    // Cell order and weights must match NodeListRow so the headings sit over their columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NodeListCell(stringResource(R.string.blue_node_column_name), kNameColumn, BlueUi.colors.muted, center = false)
        NodeListCell("ID", kIdColumn, BlueUi.colors.muted, center = true)
        NodeListCell(
            stringResource(R.string.blue_node_column_battery),
            kBatteryColumn,
            BlueUi.colors.muted,
            center = true,
        )
        NodeListCell(
            stringResource(R.string.blue_node_column_signal),
            kSignalColumn,
            BlueUi.colors.muted,
            center = true,
        )
        NodeListCell(
            stringResource(R.string.blue_node_column_magnetic),
            kMagneticColumn,
            BlueUi.colors.muted,
            center = true,
        )
    }
}

/**
 * One list row; a null node means the id has no current node, so its text is muted and its value
 * cells show a dash.
 */
@Composable
internal fun NodeListRow(
    id: Int,
    node: SensorNodeUi?,
    magnetic: String,
    magneticLevel: MagneticLevel?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val muted = if (node == null) BlueUi.colors.muted else BlueUi.colors.text
    val industrial = LocalBlueTheme.current.skin == BlueSkin.INDUSTRIAL
    // Each magnetic level has one color for the industrial skin and another for the rest; no level
    // falls back to the muted color.
    val magneticColor = when (magneticLevel) {
        MagneticLevel.NORMAL -> if (industrial) Color(0xFF08713A) else Color(0xFF37C981)
        MagneticLevel.WARNING -> if (industrial) Color(0xFF805000) else Color(0xFFFFC857)
        MagneticLevel.DANGER -> if (industrial) Color(0xFFB42318) else Color(0xFFFF6670)
        null -> BlueUi.colors.muted
    }
    // A non-finite voltage shows a dash instead of reaching batteryPercent.
    val battery = node?.takeIf { it.batteryVoltage.isFinite() }?.let { batteryPercent(it) }
    // toInt truncates before clamping, so a quality of 101.7 becomes 101 and then 100; NaN and
    // infinities become null and show a dash.
    val quality = node?.quality?.takeIf { it.isFinite() }?.toInt()?.coerceIn(0, 100)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .heightIn(min = 28.dp)
            .clip(BlueUi.colors.controlShape)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        shape = BlueUi.colors.controlShape,
        color = if (selected) BlueUi.colors.accent.copy(alpha = 0.12f) else Color.Transparent,
        border = BorderStroke(0.8.dp, if (selected) BlueUi.colors.accent else Color.Transparent),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NodeListCell(nodeName(id), kNameColumn, muted, center = false)
            NodeListCell(id.toString(), kIdColumn, muted, true)
            // The two rows below overlap in one Box: the invisible one sets the width and the
            // visible one is drawn at its start, so the icon stays at the same x whatever the
            // digit count.
            Box(Modifier.weight(kBatteryColumn), contentAlignment = Alignment.Center) {
                if (battery != null) {
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Invisible placeholder that reserves the width of the widest value
                        Row(
                            Modifier
                                .alpha(0f)
                                .clearAndSetSemantics { },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The width of the 18 dp battery icon plus the 3 dp gap in the visible
                            // row.
                            Spacer(Modifier.width(18.dp + 3.dp))
                            Text(
                                text = stringResource(R.string.blue_node_value_percent, 888),
                                fontSize = BlueUiDimensions.secondaryText,
                                maxLines = 1,
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BatteryIndicator(percent = battery, color = BlueUi.colors.online)
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = stringResource(R.string.blue_node_value_percent, battery),
                                color = muted,
                                fontSize = BlueUiDimensions.secondaryText,
                                maxLines = 1,
                            )
                        }
                    }
                } else {
                    Text("—", color = muted, fontSize = BlueUiDimensions.secondaryText)
                }
            }
            NodeListCell(quality?.let { stringResource(R.string.blue_node_value_percent, it) } ?: "—", kSignalColumn, muted, true)
            NodeListCell(magnetic, kMagneticColumn, magneticColor, true)
        }
    }
}

/**
 * Weighted single-line cell; long text is cut with an ellipsis, never wrapped.
 */
@Composable
private fun RowScope.NodeListCell(
    text: String,
    weight: Float,
    color: Color,
    center: Boolean
) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        color = color,
        fontSize = BlueUiDimensions.secondaryText,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Draws an outlined battery body across 82 percent of the width, a terminal nub on the right, and
 * a fill scaled by percent.
 */
@Composable
private fun BatteryIndicator(percent: Int, color: Color) {
    Canvas(
        modifier = Modifier.size(width = 18.dp, height = 10.dp)
    ) {
        val stroke = 1.dp.toPx()
        val bodyWidth = size.width * 0.82f
        val bodyHeight = size.height - stroke
        drawRoundRect(
            color = color,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(bodyWidth - stroke, bodyHeight),
            cornerRadius = CornerRadius(stroke),
            style = Stroke(width = stroke)
        )
        drawRect(
            color = color,
            topLeft = Offset(bodyWidth, size.height * 0.32f),
            size = Size(size.width - bodyWidth, size.height * 0.36f)
        )
        // At density 1 the canvas is 18 x 10 px: bodyWidth is 14.76, the inner fill span is 14.76
        // - 3 = 11.76, and 50 percent draws a bar 5.88 wide and 6 tall starting at (1.5, 2).
        val filled = (bodyWidth - stroke * 3f).coerceAtLeast(0f)
        val fullWidth = filled * (percent.coerceIn(0, 100) / 100f)
        if (fullWidth > 0f) {
            drawRect(
                color = color,
                topLeft = Offset(stroke * 1.5f, stroke * 2f),
                size = Size(fullWidth, (size.height - stroke * 4f).coerceAtLeast(0f))
            )
        }
    }
}

// Maps battery voltage linearly from 3.32 V .. 4.10 V to 0 .. 100 percent.
internal fun batteryPercent(node: SensorNodeUi): Int {
    // toInt truncates toward zero before clamping: 3.71 V gives 50, 3.30 V gives -2.56 then -2
    // then 0, 4.20 V gives 112 then 100, and a NaN voltage gives 0.
    return (((node.batteryVoltage - 3.32f) / 0.78f) * 100f)
        .toInt()
        .coerceIn(0, 100)
}

/**
 * 节点详情内联展示。
 */
@Composable
internal fun NodeInlineDetail(
    selected: Int,
    node: SensorNodeUi?,
    onShutdownRequested: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        val header = stringResource(R.string.blue_node_identifier, nodeName(selected), selected)
        BlueGroup(
            title = header,
            titleLeading = {
                if (node != null) {
                    // Remembered per callback and id, so the click handler stays the same object
                    // across recompositions.
                    val onClick = remember(onShutdownRequested, selected) { NodeInlineShutdownAction(onShutdownRequested, selected) }
                    OutlinedButton(
                        onClick = onClick,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .height(BlueUiDimensions.formActionHeight),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text(
                            stringResource(R.string.blue_node_shutdown),
                            color = BlueUi.colors.error,
                            fontSize = BlueUiDimensions.secondaryText,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            },
            {
                Row(
                    modifier = Modifier.padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BlueFieldLabel(stringResource(R.string.blue_node_status))
                    Spacer(Modifier.width(4.dp))
                    // Status here depends only on whether a node is present, not on its pose.
                    Text(
                        stringResource(if (node == null) R.string.blue_node_offline else R.string.blue_node_online),
                        color = BlueUi.colors.text,
                        fontSize = BlueUiDimensions.secondaryText,
                    )
                }
            },
        ) {
            // The space flag in "% .Nf" pads positive numbers with a space so signs line up; [1.5,
            // -0.25] with 2 digits gives " 1.50   -0.25".
            fun fmt(v: FloatArray, digits: Int): String =
                v.joinToString("   ") { value ->
                    val format = "% ." + digits + "f"
                    String.format(Locale.US, format, value)
                }

            if (node == null) {
                Text(
                    stringResource(R.string.blue_node_offline_hint),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.body,
                    lineHeight = BlueUiDimensions.bodyLine,
                )
            } else {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    nodeBoxContent(node)
                }
                // A norm of 0.98 with a scale of 1.0 reads " 0.98  ratio[ 1.000]".
                NodeValue(R.string.blue_node_magnetic, fmt(floatArrayOf(node.magneticNorm), 2) + "  ratio[${fmt(floatArrayOf(node.magneticScale), 3)}]")
                NodeValue(R.string.blue_node_acceleration, fmt(node.acceleration, 3))
                NodeValue(R.string.blue_node_gyroscope, fmt(node.gyroscope, 2))
            }
        }
    }
}

// Draws two label/value pairs, either as two stacked values or as two weighted cells in a row
// followed by a divider.
@Composable
private fun NodeValuePair(
    firstLabel: Int,
    firstValue: String,
    secondLabel: Int,
    secondValue: String,
    useColumns: Boolean
) {
    // Stacked mode gives each value its own divider; column mode draws one divider under the
    // shared row.
    if (!useColumns) {
        NodeValue(firstLabel, firstValue)
        NodeValue(secondLabel, secondValue)
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        NodePairCell(firstLabel, firstValue, Modifier.weight(1f))
        NodePairCell(secondLabel, secondValue, Modifier.weight(1f))
    }
    BlueFormDivider()
}

// Battery, signal, pose and firmware of an online node; the pairs sit side by side once the detail
// is wide enough.
@Composable
private fun BoxWithConstraintsScope.nodeBoxContent(node: SensorNodeUi) {
    // Below 320 dp of available width the pairs fall back to stacked label/value rows.
    val useColumns = maxWidth >= 320.dp
    Column {
        // A 3.71 V node reads "3.71 V · 50%"; the signal is truncated and clamped to 0..100 as in
        // the list.
        NodeValuePair(
            R.string.blue_node_column_battery,
            String.format(Locale.US, "%.2f V · %d%%", node.batteryVoltage, batteryPercent(node)),
            R.string.blue_node_column_signal,
            stringResource(R.string.blue_node_value_percent, node.quality.toInt().coerceIn(0, 100)),
            useColumns,
        )
        // Quaternion parts are printed in w, x, y, z order with three decimals, and the firmware
        // version gets a "v_" prefix.
        NodeValuePair(
            R.string.blue_node_quaternion,
            node.quaternionWxyz.joinToString(" ") { String.format(Locale.US, "%.3f", it) },
            R.string.blue_node_firmware,
            "v_${node.firmwareVersion}",
            useColumns,
        )
    }
}

@Composable
private fun NodePairCell(label: Int, value: String, modifier: Modifier) {
    // Label and value split the cell 0.85 to 1.15, and the value is right-aligned.
    Row(modifier = modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        BlueFieldLabel(stringResource(label), Modifier.weight(0.85f).padding(end = 4.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1.15f),
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
            textAlign = TextAlign.End,
            lineHeight = BlueUiDimensions.bodyLine
        )
    }
}

@Composable
private fun NodeValue(label: Int, value: String) {
    // The label takes all the width the value leaves, so the value sits at the row end and wraps
    // to at most two lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BlueFieldLabel(stringResource(label), Modifier.weight(1f).padding(end = 8.dp))
        Text(
            text = value,
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
    BlueFormDivider()
}

// State accessors used by the node list.
internal fun blueNodeListSetInt4(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun blueNodeListSetInt7(state: MutableState<Int?>, value: Int?) { state.value = value }

internal fun blueNodeListSetInt13(state: MutableState<Int?>, value: Int?) { state.value = value }

/**
 * Compose sees a change only when a new array is assigned here; writing into the current array's
 * elements does not notify readers.
 */
internal fun blueNodeListSetIntArray21(state: MutableState<IntArray>, value: IntArray) { state.value = value }

/**
 * Reading value inside a composable subscribes the caller, so it recomposes when the state
 * changes.
 */
private fun blueNodeListReadIntList24(state: State<List<Int>>): List<Int> = state.value

private fun blueNodeListReadBoolean25(state: State<Boolean>): Boolean = state.value

private fun blueNodeListReadInt26(state: State<Int?>): Int? = state.value
