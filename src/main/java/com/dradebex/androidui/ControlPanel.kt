/*
 * Builds the CONTROL settings panel in Compose, where each row takes its starting value from the
 * UiSettingsStore supplied by LocalUiSettingsStore, writes each change straight back to that
 * store, and for some settings also calls a handler passed in by the caller. ControlPanel keeps
 * two pieces of local state: a restore counter used as a composition key, and the flag for the
 * restore confirmation dialog. Confirming the dialog runs restoreControlDefaults, which rewrites
 * the stored values and calls the handlers, and then bumps the counter so every row is rebuilt and
 * reads the new values. A coroutine tied to AppNotices.antiMagRestart decides whether the restart
 * hint appears below the anti-magnetic switch.
 */
package com.dradebex.androidui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueActionButton
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormDivider
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueSegmentedToggle
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import kotlinx.coroutines.delay

/**
 * The default six-axis node list holds every id from 0 to 14, comma-separated. SixAxisRows falls
 * back to it when the key is absent, and restoreControlDefaults writes it back on restore.
 */
private const val DEFAULT_SIX_AXIS_NODES = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14"

/**
 * The CONTROL panel: calibration settings, read by the calibration from the store, and the
 * processing switches, each stored and handed to its handler. The four handlers after
 * onAntiMagneticChanged are the pose filter, the frame (no-VR) cache, the AI engine and the AI
 * model version.
 */
@Composable
internal fun ControlPanel(
    onTapSettings: () -> Unit,
    onMountingSettingsChanged: () -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    onPoseFilterChanged: (Boolean) -> Unit,
    onNoVrCacheChanged: (Boolean) -> Unit,
    onAiEnabledChanged: (Boolean) -> Unit,
    onAiVersionChanged: (Int) -> Unit,
) {
    val context = LocalContext.current
    val store = LocalUiSettingsStore.current
    // The counter is incremented after each confirmed restore. Because it keys the content below,
    // each change throws away the rows' remembered state, so they read the store again.
    var resetGeneration by remember { mutableStateOf(0) }
    var showRestoreConfirmation by remember { mutableStateOf(false) }
    // The restart notice shows while the trackers restart for new sensor options: until the
    // restart is sent and then until its deadline.
    val antiMagRestart by AppNotices.antiMagRestart.collectAsState()
    // produceState restarts whenever antiMagRestart emits a new value. A non-null state shows the
    // hint at once, before any wait begins.
    val restarting by produceState(false, antiMagRestart) {
        val state = antiMagRestart
        value = state != null
        // Without a deadline the coroutine ends here and the hint stays until the flow emits null.
        // If the deadline has already passed, delay returns immediately and the hint hides at
        // once.
        val deadline = state?.deadlineElapsedMs ?: return@produceState
        // The wait is measured on the elapsedRealtime clock. For example, a deadline 3000 ms after
        // now hides the hint after three seconds.
        delay(deadline - SystemClock.elapsedRealtime())
        value = false
    }
    // A restore recreates every row, so each one reads its default back from the store.
    key(resetGeneration) {
        ContentCard(panelTitle(Panel.CONTROL), "动作校准、计算参数和六轴节点配置。常用动作按钮位于右侧控制区。") {
            BlueGroup(blueLocalizedText("校准参数")) {
                // The fallback defaults given to these switches must match the values
                // restoreControlDefaults writes, or a restore would show different values from a
                // fresh install.
                StoredSwitchRow("抗磁模式", "sensor.anti_magnetic.enabled", true, AntiMagneticChangeHandler(onAntiMagneticChanged))
                if (restarting) PanelHint(stringResource(R.string.control_anti_mag_restarting))
                BlueFormDivider()
                StoredSwitchRow("运动平滑", "calibration.pose_filter.enabled", true, onPoseFilterChanged)
                BlueFormDivider()
                StoredSwitchRow("对称校准", "calibration.symmetric.enabled", true) {}
                BlueFormDivider()
                // The mounting callback takes no argument, so this lambda drops the new switch
                // value and only signals that the mounting settings changed.
                StoredSwitchRow("脚底 → 肩膀", "calibration.replace_feet_as_shoulders", false) { onMountingSettingsChanged() }
                BlueFormDivider()
                PrepareSecondsRow()
                SixAxisRows()
                AdaptiveCalibrationSettings()
            }
            BlueGroup(blueLocalizedText("计算与快捷触发")) {
                StoredSwitchRow("AI 引擎", "capture.ai_engine.enabled", true, onAiEnabledChanged)
                BlueFormDivider()
                AiModelRow(onAiVersionChanged)
                StoredSwitchRow("帧缓存", "calibration.no_vr_cache.enabled", true, onNoVrCacheChanged)
                BlueFormDivider()
                // The headset receiver assists the trackers' heading; applying restarts it.
                StoredSwitchRow(stringResource(R.string.control_hmd_mag_assist), "capture.hmd.receive", true) {
                    // A new apply helper and a new notice helper are built on each change and
                    // called with the new value, apply first and notice second.
                    ControlPanelHmdApply(context)(it)
                    ControlPanelHmdNotice(context)(it)
                }
                BlueFormDivider()
                // The row reuses the TAP panel's title, and tapping it opens the TAP settings
                // through onTapSettings.
                ActionRow(panelTitle(Panel.TAP), null) { ControlPanelOpenAction(onTapSettings)() }
            }
            HmdSettingsSection()
            // This button only raises the confirmation flag. Nothing is written to the store until
            // the dialog is confirmed.
            BlueActionButton(
                blueLocalizedText("恢复动捕控制默认参数"),
                Modifier.fillMaxWidth(),
            ) { showRestoreConfirmation = true }
        }
    }
    // The dialog sits outside key(resetGeneration), so bumping the counter does not affect it.
    // Confirming closes the dialog first, then restores the defaults, then bumps the counter.
    if (showRestoreConfirmation) {
        CompactDialog(
            onDismissRequest = { showRestoreConfirmation = false },
            title = { Text(blueLocalizedText("恢复动捕控制默认参数")) },
            text = { Text(stringResource(R.string.control_restore_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    showRestoreConfirmation = false
                    restoreControlDefaults(
                        store, context, onMountingSettingsChanged, onAntiMagneticChanged, onPoseFilterChanged,
                        onNoVrCacheChanged, onAiEnabledChanged, onAiVersionChanged,
                    )
                    resetGeneration++
                }) { Text(blueLocalizedText("确认重置")) }
            },
            dismissButton = {
                TextButton(onClick = { showRestoreConfirmation = false }) { Text(blueLocalizedText("取消")) }
            },
        )
    }
}

// Seconds before each calibration pose is captured, 1..5 in whole steps.
@Composable
private fun PrepareSecondsRow() {
    val store = LocalUiSettingsStore.current
    val label = stringResource(R.string.control_prepare_seconds)
    // The stored value is clamped to 1..5 for display only. A stored 8 shows as 5 and stays 8 in
    // the store until the slider is moved.
    var seconds by remember { mutableStateOf(store.getInt("calibration.prepare_seconds", UiSettingsStore.DEFAULT_CAL_PREPARE_SECONDS).coerceIn(1, 5)) }
    // The selection flag turns true on the first touch and is never reset inside this row.
    var selected by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BlueFieldLabel(label, Modifier.weight(1f))
        Text("$seconds ${stringResource(R.string.adaptive_seconds)}")
    }
    // The slider runs over 1..5 in steps of 1 with five ticks, one per whole second. Each change
    // is truncated to an Int and written to the store immediately.
    RelativeFineSlider(
        key = "calibration.prepare_seconds",
        range = 1f..5f,
        step = 1f,
        snap = CalibrationPrepareSliderStep,
        value = seconds.toFloat(),
        selected = selected,
        label = label,
        onSelect = { selected = true },
        onChange = {
            seconds = it.toInt()
            store.putInt("calibration.prepare_seconds", seconds)
        },
        modifier = Modifier.fillMaxWidth(),
        adaptive = true,
        tickCount = 5,
    )
    BlueFormDivider()
}

// Six-axis mode with the nodes it applies to, and the merge-mode algorithm choices.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SixAxisRows() {
    val store = LocalUiSettingsStore.current
    // This switch is only stored; it has no handler.
    StoredSwitchRow(stringResource(R.string.control_six_axis_mode), "calibration.six_axis.enabled", false) {}
    BlueFormDivider()
    // Parsing drops blank entries, non-numbers and ids outside 0..14, and the sorted set removes
    // duplicates. For example, " 3,x,3,20,1" becomes {1,3}, and an empty stored string gives an
    // empty set.
    var nodes by remember {
        mutableStateOf(
            store.getString("calibration.six_axis.output_nodes", DEFAULT_SIX_AXIS_NODES)
                .split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it in 0..14 }.toSortedSet(),
        )
    }
    // The label shows how many of the 15 ids are selected and lists them in ascending order, for
    // example "3/15  1,3,7".
    BlueFieldLabel(blueLocalizedText("六轴输出节点 · ${nodes.size}/15  ${nodes.joinToString(",")}"))
    FlowRow(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (id in 0..14) {
            IconButtonSurface(id.toString(), id in nodes, {
                // Each tap builds a new sorted set, so the state holder receives a new value and
                // recomposes. The whole list is then rewritten, so deselecting every node stores
                // an empty string.
                nodes = (if (id in nodes) nodes - id else nodes + id).toSortedSet()
                store.putString("calibration.six_axis.output_nodes", nodes.joinToString(","))
            }, 30.dp)
        }
    }
    BlueFormDivider()
    StoredSwitchRow(stringResource(R.string.control_six_axis_new), "calibration.six_axis.new_algorithm", true) {}
    BlueFormDivider()
    StoredSwitchRow(stringResource(R.string.control_nine_axis_new), "calibration.nine_axis.new_algorithm", true) {}
    BlueFormDivider()
}

// Model version 0 or 1, stored, then handed to the AI version handler.
@Composable
private fun AiModelRow(onVersionChanged: (Int) -> Unit) {
    val store = LocalUiSettingsStore.current
    // The stored version is clamped to 0..1, so any other stored number shows as v1 or v2 without
    // being rewritten.
    var version by remember { mutableStateOf(store.getInt("capture.ai_engine.model_version", UiSettingsStore.DEFAULT_AI_MODEL_VERSION).coerceIn(0, 1)) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlueFieldLabel("AI 模型", Modifier.weight(1f).padding(end = 8.dp))
        // The toggle's second option, v2, is stored as 1, and its first option, v1, is stored as
        // 0. The new version is stored before the handler is called.
        BlueSegmentedToggle("v1", "v2", version == 1, compact = true) { second ->
            version = if (second) 1 else 0
            store.putInt("capture.ai_engine.model_version", version)
            onVersionChanged(version)
        }
    }
    BlueFormDivider()
}

/**
 * Writes the defaults of every setting in the CONTROL panel and hands each applied one to its
 * handler; the anti-magnetic handler only runs when that mode actually changes.
 */
private fun restoreControlDefaults(
    store: UiSettingsStore,
    context: Context,
    onMountingSettingsChanged: () -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    onPoseFilterChanged: (Boolean) -> Unit,
    onNoVrCacheChanged: (Boolean) -> Unit,
    onAiEnabledChanged: (Boolean) -> Unit,
    onAiVersionChanged: (Int) -> Unit,
) {
    // This is read before the writes below. The mode counts as changed only if it is currently
    // stored as false; an absent key reads as true, so it does not count as a change.
    val antiMagneticChanged = !store.getBoolean("sensor.anti_magnetic.enabled", true)
    // The list also covers the adaptive-calibration switch, whose row is drawn by
    // AdaptiveCalibrationSettings.
    listOf(
        "sensor.anti_magnetic.enabled" to true,
        "calibration.pose_filter.enabled" to true,
        "calibration.symmetric.enabled" to true,
        "calibration.replace_feet_as_shoulders" to false,
        "calibration.six_axis.enabled" to false,
        "calibration.six_axis.new_algorithm" to true,
        "calibration.nine_axis.new_algorithm" to true,
        "calibration.adaptive.enabled" to false,
        "capture.ai_engine.enabled" to true,
        "calibration.no_vr_cache.enabled" to true,
        "capture.hmd.receive" to true,
    ).forEach { (key, value) -> store.putBoolean(key, value) }
    store.putInt("calibration.prepare_seconds", UiSettingsStore.DEFAULT_CAL_PREPARE_SECONDS)
    store.putString("calibration.six_axis.output_nodes", DEFAULT_SIX_AXIS_NODES)
    store.putFloat("calibration.adaptive.first_wait", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_FIRST_WAIT)
    store.putFloat("calibration.adaptive.next_wait", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_NEXT_WAIT)
    store.putFloat("calibration.adaptive.window", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_WINDOW)
    store.putInt("calibration.adaptive.angle", UiSettingsStore.DEFAULT_CAL_ADAPTIVE_ANGLE)
    store.putInt("capture.ai_engine.model_version", UiSettingsStore.DEFAULT_AI_MODEL_VERSION)
    // Handlers run only after every value has been written. The symmetric, six-axis, adaptive and
    // prepare-seconds settings get no call, and the AI version handler is passed the literal 0.
    if (antiMagneticChanged) onAntiMagneticChanged(true)
    onPoseFilterChanged(true)
    onMountingSettingsChanged()
    onAiEnabledChanged(true)
    onAiVersionChanged(0)
    onNoVrCacheChanged(true)
    // The headset receiver setting is applied directly with true, without the notice that the
    // switch row shows.
    ControlPanelHmdApply(context)(true)
}
