/*
 * Edits the double-tap configuration that TapAssignmentStore loads and saves. The page keeps one
 * TapConfiguration in Compose state; every edit (tile toggles, the action menu, parameter rows,
 * resets) builds a new copy, replaces the state and saves it at once through updateNode,
 * updateParameters or TapActionRow. A long-running collector on the capture service's tapped ids
 * bumps per-tracker pulse counters, and each TapTrackerTile turns a bump into a flash. The
 * selected tracker id chooses between the tracker's own controls and the global parameters; null
 * selects the global set.
 */
package com.dradebex.androidui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueActionButton
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.bluePanelValueTextSize
import com.dradebex.androidui.ui.blue.blueSliderColors
import java.util.Locale
import java.util.SortedSet

/**
 * 双击快捷页：tiles of the online trackers, the double-tap parameters of the selected tracker or of
 * the global set, and the tracker's action. While the page is open, taps only flash the tiles.
 */
@Composable
internal fun BlueTapAssignmentPage(nodes: List<SensorNodeUi>, modifier: Modifier) {
    val context = LocalContext.current
    val settings = LocalUiSettingsStore.current
    val focusManager = LocalFocusManager.current
    // The store is rebuilt only when the context changes. The configuration is loaded once on
    // first composition and is not reloaded if the store is rebuilt.
    val store = remember(context) { TapAssignmentStore(context) }
    val configuration = remember { mutableStateOf(store.load()) }
    val selectedNode = remember { mutableStateOf<Int?>(null) }
    // Seeded once from the setting, which defaults to true when unset.
    val showHome = remember { mutableStateOf(settings.getBoolean("ui.tap_assignment.home_visible", true)) }
    // Pulse counters per tracker id. A missing key counts as zero, so the first pulse stores 1.
    val pulseSequences = remember { mutableStateMapOf<Int, Int>() }
    // Recomputed only when the nodes list changes. The sorted set puts the tiles in ascending id
    // order.
    val online: SortedSet<Int> = remember(nodes) { nodes.map { it.id }.toSortedSet() }
    // Lets the collector started below read the latest online set without being relaunched when
    // trackers come and go.
    val currentOnline = rememberUpdatedState(online)
    val tapStatus = UsbCaptureService.tapStatus.collectAsState()
    LaunchedEffect(Unit) { UsbCaptureService.setTapTestOnly(true) }
    DisposableEffect(Unit, effect = BlueTapTestOnlyEffect)
    // Started once with the Unit key and cancelled when the page leaves composition. The online
    // set and the pulse counters are its only links to the page.
    LaunchedEffect(Unit) { UsbCaptureService.tappedIds.collect(BlueTapOnlineCollector(currentOnline, pulseSequences)) }
    // Read once per composition. A null target means the global parameters are being edited.
    val target = readSelectedNode(selectedNode)
    val current = readConfiguration(configuration)
    Column(modifier.verticalScroll(rememberScrollState())) {
        ContentCard(panelTitle(Panel.TAP), stringResource(R.string.tap_test_hint)) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
            ) {
                // BlueTapNodeTilesContent yields row-scoped content, which is called at once with
                // this row as its scope.
                BlueTapNodeTilesContent(online, pulseSequences, configuration, tapStatus, selectedNode, focusManager)(this)
            }
            if (online.isEmpty()) PanelHint("没有在线传感器")
            Row(
                Modifier.fillMaxWidth().clickable(onClick = BlueTapClearSelectionAction(focusManager, selectedNode))
                    .padding(vertical = BlueUiDimensions.rowVerticalPadding),
            ) { BlueTapGlobalParamsLabel(selectedNode)(this) }
            if (target != null) {
                // The selected id is used as an index into nodes, so the selection must only ever
                // hold ids inside that list.
                val node = current.nodes[target]
                BlueGroup(stringResource(R.string.tap_tracker, BlueTapTwoDigitFormatter(target).toString())) {
                    FormSwitchRow(
                        stringResource(R.string.tap_enabled), node.enabled,
                        BlueTapEnabledToggle(target, online, configuration, store, pulseSequences),
                    )
                    FormSwitchRow(
                        stringResource(R.string.tap_follow_global), node.followGlobal,
                        BlueTapFollowToggle(focusManager, target, configuration, store),
                    )
                    TapActionRow(target, configuration, store)
                }
            }
            BlueGroup(stringResource(if (target == null) R.string.tap_global_parameters else R.string.tap_parameters)) {
                // A tracker that follows the global set shows it but cannot change it here.
                val editable = target == null || !current.nodes[target].followGlobal
                // The global set is shown in normalized form, the same form updateParameters
                // stores.
                val parameters = if (target == null) current.global.normalized() else current.parametersFor(target)
                // With no selection the target becomes -1, which lies outside nodes.indices, so
                // updateParameters writes the global set.
                TapParametersEditor(parameters, editable, BlueTapParametersUpdate(target ?: -1, configuration, store))
                if (editable) {
                    ActionRow(stringResource(R.string.tap_reset_parameters), null) {
                        if (target == null) {
                            // Resets the global set to TapParameters() defaults, which
                            // updateParameters normalizes before saving.
                            updateParameters(configuration, store, -1, TapParameters())
                        } else {
                            updateNode(configuration, store, target, BlueTapResetParametersUpdate)
                        }
                    }
                }
            }
            FormSwitchRow(
                stringResource(R.string.tap_show_home), showHome.value,
                BlueTapHomeVisibilityToggle(settings, showHome),
            )
        }
    }
}

/** The action the tracker's double tap runs; NONE removes the tracker's rules. */
@Composable
private fun TapActionRow(target: Int, configuration: MutableState<TapConfiguration>, store: TapAssignmentStore) {
    val menuOpen = remember { mutableStateOf(false) }
    // Shows the action of the tracker's first rule, or NONE when it has no rule.
    val action = readConfiguration(configuration).rules.firstOrNull { it.nodeId == target }?.action ?: TapAction.NONE
    Box {
        ActionRow(stringResource(R.string.tap_action), stringResource(action.labelResource())) { menuOpen.value = true }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Choosing an item removes all of the tracker's rules and appends at most one back.
            // For example, rules [r1(node 3, A), r2(node 3, B), r5(node 5)] with C chosen for
            // tracker 3 become [r5, r1 with C]. Choosing NONE leaves only r5.
            TapAction.entries.forEach { item ->
                DropdownMenuItem(
                    text = { Text(stringResource(item.labelResource())) },
                    onClick = {
                        menuOpen.value = false
                        val value = readConfiguration(configuration)
                        // The tracker keeps its first rule's id, so a rule in flight stays
                        // recognisable.
                        val kept = value.rules.firstOrNull { it.nodeId == target }
                        val rules = value.rules.filter { it.nodeId != target } +
                            listOfNotNull(if (item == TapAction.NONE) null else kept?.copy(action = item) ?: TapRule(nodeId = target, action = item))
                        configuration.value = value.copy(rules = rules)
                        store.save(configuration.value)
                    },
                )
            }
        }
    }
}

/**
 * Each control sends a full copy of the parameters with one field changed. Sensitivity is limited
 * to 0.5–2.0 and the impact limit to 0.5–5.0.
 */
@Composable
private fun TapParametersEditor(parameters: TapParameters, editable: Boolean, onChange: (TapParameters) -> Unit) {
    TapSliderRow(stringResource(R.string.tap_sensitivity), parameters.sensitivity, 0.5..2.0, editable) {
        onChange(parameters.copy(sensitivity = it))
    }
    // Each preset button is labelled with the maximumMs that the current parameters would have
    // under that preset, rounded to whole milliseconds.
    TapChoiceRow(stringResource(R.string.tap_interval), parameters.intervalPreset, editable, { "%.0f ms".format(Locale.US, parameters.copy(intervalPreset = it).maximumMs) }) {
        onChange(parameters.copy(intervalPreset = it))
    }
    TapChoiceRow(stringResource(R.string.tap_motion_filter), parameters.motionFilter, editable, { it.toString() }) {
        onChange(parameters.copy(motionFilter = it))
    }
    TapSliderRow(stringResource(R.string.tap_impact_limit), parameters.impactLimit, 0.5..5.0, editable) {
        onChange(parameters.copy(impactLimit = it))
    }
}

@Composable
private fun TapSliderRow(
    label: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    enabled: Boolean,
    onChange: (Double) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BlueFieldLabel(label, Modifier.weight(1f))
        // Locale.US keeps the decimal point a dot whatever the device language.
        Text("%.1f".format(Locale.US, value), color = BlueUi.colors.text, fontSize = bluePanelValueTextSize())
    }
    // The slider works in Float, and each value is rounded to one decimal before it is sent: 1.26
    // gives 12.6, which rounds to 13 and then becomes 1.3. A disabled slider ignores input.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(Math.round(it * 10.0) / 10.0) },
        enabled = enabled,
        valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
        colors = blueSliderColors(),
    )
}

/** Three presets, 0..2, shown as buttons with the active one primary. */
@Composable
private fun TapChoiceRow(label: String, value: Int, enabled: Boolean, text: (Int) -> String, onChange: (Int) -> Unit) {
    // The choices are fixed at 0..2. A value outside that range leaves no button primary.
    BlueFieldLabel(label)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
    ) {
        (0..2).forEach { choice ->
            BlueActionButton(text(choice), Modifier.weight(1f), primary = choice == value) {
                // Disabled rows still draw and take clicks, but a click changes nothing.
                if (enabled) onChange(choice)
            }
        }
    }
}

/**
 * One tracker tile: enabled trackers use the active colours, a rejected configuration draws an
 * error border, and each new pulse sequence flashes the tile.
 */
@Composable
internal fun TapTrackerTile(
    id: Int,
    enabled: Boolean,
    failed: Boolean,
    selected: Boolean,
    pulseSequence: Int,
    onClick: () -> Unit,
) {
    val colors = BlueUi.colors
    val flash = remember { Animatable(0f) }
    // Keyed on the sequence, so each bump restarts the effect. The tile snaps to full accent, then
    // fades over 700 ms. A new bump mid-fade cancels the fade and snaps back to full. The initial
    // 0 does not flash.
    LaunchedEffect(pulseSequence) {
        if (pulseSequence > 0) {
            flash.snapTo(1f)
            flash.animateTo(0f, tween(700))
        }
    }
    Surface(
        onClick = onClick,
        shape = colors.controlShape,
        color = lerp(if (enabled) colors.active else colors.slot, colors.accent, flash.value),
        border = BorderStroke(
            if (selected) 2.dp else 0.8.dp,
            when {
                // A failed configuration wins over selection for the border colour, but a selected
                // tile keeps the 2 dp width.
                failed -> colors.error
                selected -> colors.accent
                else -> colors.slotBorder
            },
        ),
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            Text(
                BlueTapTwoDigitFormatter(id).toString(),
                color = if (enabled) colors.onActive else colors.text,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Reading .value while composing subscribes that composition to later changes of the state.
 */
internal fun readConfiguration(configuration: MutableState<TapConfiguration>): TapConfiguration = configuration.value

internal fun readSelectedNode(selectedNode: MutableState<Int?>): Int? = selectedNode.value

internal fun writeSelectedNode(selectedNode: MutableState<Int?>, id: Int?) {
    selectedNode.value = id
}

internal fun readTapStatus(tapStatus: State<TapConfigurationStatus>): TapConfigurationStatus = tapStatus.value

internal fun readOnline(online: State<SortedSet<Int>>): Set<Int> = online.value

internal fun writeShowHome(showHome: MutableState<Boolean>, visible: Boolean) {
    showHome.value = visible
}

/** Each call bumps the tracker's sequence, which its tile turns into one flash. */
internal fun pulse(pulseSequences: SnapshotStateMap<Int, Int>, id: Int) {
    // Writing the snapshot map recomposes the tile that reads this id's sequence.
    pulseSequences[id] = (pulseSequences[id] ?: 0) + 1
}

/**
 * Replaces one tracker's configuration and saves it; the service reloads the saved configuration
 * and pushes it to the trackers.
 */
internal fun updateNode(
    configuration: MutableState<TapConfiguration>,
    store: TapAssignmentStore,
    target: Int,
    update: (TapNodeConfiguration) -> TapNodeConfiguration,
) {
    val value = configuration.value
    // Only the node at index target is replaced. A target outside the list changes nothing, but
    // the unchanged configuration is still saved.
    configuration.value = value.copy(nodes = value.nodes.mapIndexed { index, node -> if (index == target) update(node) else node })
    store.save(configuration.value)
}

/** Sets a tracker's own parameters, or the global ones for a target outside the trackers. */
internal fun updateParameters(
    configuration: MutableState<TapConfiguration>,
    store: TapAssignmentStore,
    target: Int,
    parameters: TapParameters,
) {
    // Normalized once, so the tracker branch and the global branch store the same form.
    val normalized = parameters.normalized()
    // Any id outside nodes.indices, such as -1, counts as the global set.
    if (target in configuration.value.nodes.indices) {
        updateNode(configuration, store, target) { it.copy(parameters = normalized) }
    } else {
        configuration.value = configuration.value.copy(global = normalized)
        store.save(configuration.value)
    }
}
