/*
 * Builds the headset OSC receiver settings group. It polls MainActivity.hmdSnapshot every 500 ms
 * for receiver status and pose, and collects HmdRecenterOscLog.visual for the recenter display.
 * The port text, its error and focus flags, and the recenter switch live in remembered states.
 * These are handed to small helper objects (text filter, apply action, focus listener, semantics
 * applier, decoration), which read and write them. Switch rows persist their own keys in
 * UiSettingsStore and report changes to the listeners built here.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 头显 OSC 接收服务：receiver state and head pose, the OSC port with Apply, the receiver modes and
 * the recenter detection experiment with its status, last record and chart. Every change is
 * applied through MainActivity.applyHmdSettings.
 */
@Composable
internal fun HmdSettingsSection() {
    val context = LocalContext.current
    val store = LocalUiSettingsStore.current
    // The initial value is taken synchronously, so the first frame already has data. The loop then
    // refreshes it every 500 ms and is cancelled when the section leaves composition.
    val hmd by produceState(MainActivity.hmdSnapshot()) {
        while (true) {
            value = MainActivity.hmdSnapshot()
            delay(500L)
        }
    }
    val visual by HmdRecenterOscLog.visual.collectAsState()
    // The port text is initialised once, from the stored port or else the port the snapshot
    // reports, and later snapshots do not change it.
    val portState = remember { mutableStateOf(store.getInt(UiSettingsStore.KEY_HMD_PORT, hmd.port).toString()) }
    val invalidPortState = remember { mutableStateOf(false) }
    val portFocusedState = remember { mutableStateOf(false) }
    // The recenter switch value is kept here as state, so the dependent switches below can appear
    // or disappear; the state is handed to HmdRecenterSettingListener.
    val recenterEnabledState = remember {
        mutableStateOf(store.getBoolean(UiSettingsStore.KEY_HMD_RECENTER_EXPERIMENT, UiSettingsStore.DEFAULT_HMD_RECENTER_EXPERIMENT))
    }
    val portLabel = blueLocalizedText("OSC 端口")
    val portError = stringResource(R.string.hmd_invalid_port)
    // One apply action serves both the keyboard Done key and the Apply button, and both share the
    // same port text and error states.
    val apply = HmdPortApplyAction(store, context, portState, invalidPortState)
    val onModeChanged = HmdRecenterToggleListener(context, store)
    BlueGroup(stringResource(R.string.hmd_service)) {
        // The first matching branch wins. A missing receiver outranks everything, then a disabled
        // one, then a nonzero error, so an alive receiver with an error still shows the error.
        // Alive is checked before listening.
        val status = when {
            !hmd.available -> R.string.osc_discovery_unknown
            !hmd.enabled -> R.string.hmd_disabled
            hmd.error != 0 -> R.string.hmd_error
            hmd.alive -> R.string.hmd_alive
            hmd.listening -> R.string.hmd_waiting
            else -> R.string.hmd_starting
        }
        ValueRow(stringResource(R.string.settings_status), stringResource(status))
        // The pose row appears only when oscPoseForDisplay returns a pose, and it is formatted
        // with a dot separator, for example "0.12, 1.60, -0.30 m · 90° · 72 Hz".
        hmd.oscPoseForDisplay()?.let { pose ->
            ValueRow(
                stringResource(R.string.hmd_pose),
                "%.2f, %.2f, %.2f m · %.0f° · %.0f Hz".format(Locale.US, pose.x, pose.y, pose.z, pose.yawDegrees, hmd.fps),
            )
        }
        Row(Modifier.padding(vertical = BlueUiDimensions.rowVerticalPadding), verticalAlignment = Alignment.CenterVertically) {
            BlueFieldLabel(portLabel, Modifier.weight(1f).padding(end = 8.dp))
            BasicTextField(
                value = portState.value,
                onValueChange = HmdPortTextFilter(portState, invalidPortState),
                singleLine = true,
                textStyle = TextStyle(
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.secondaryText,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { apply() }),
                cursorBrush = SolidColor(BlueUi.colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .semantics(properties = HmdPortSemanticsApplier(portLabel, portError, invalidPortState))
                    .onFocusChanged(HmdPortFocusListener(portFocusedState)),
                // Called from a lambda: the class itself is not a composable function value.
                decorationBox = { inner -> HmdPortInputDecoration(portFocusedState, invalidPortState)(inner) },
            )
            // Uses the same apply action as the Done key, so the button and the keyboard validate
            // and store the port identically.
            TextButton(onClick = apply) { Text(stringResource(R.string.hmd_apply)) }
        }
        // The error line shows below the port row only while invalidPortState is true, and it uses
        // the same text as the field's semantics error.
        if (invalidPortState.value) Text(portError, color = BlueUi.colors.error, fontSize = BlueUiDimensions.body)
        // The minimal mode switch uses false as its default, the same default applyHmdSettings
        // reads for this key.
        StoredSwitchRow(stringResource(R.string.hmd_minimal), UiSettingsStore.KEY_HMD_MINIMAL, false, onModeChanged)
        StoredSwitchRow(
            stringResource(R.string.hmd_auto_height), UiSettingsStore.KEY_HMD_AUTO_HEIGHT,
            UiSettingsStore.DEFAULT_HMD_AUTO_HEIGHT, onModeChanged,
        )
        StoredSwitchRow(
            stringResource(R.string.hmd_recenter_experiment), UiSettingsStore.KEY_HMD_RECENTER_EXPERIMENT,
            UiSettingsStore.DEFAULT_HMD_RECENTER_EXPERIMENT, HmdRecenterSettingListener(context, recenterEnabledState),
        )
        // The notice and detailed log switches are shown only while the experiment is on. Their
        // change callbacks are empty, so they only store their values.
        if (recenterEnabledState.value) {
            StoredSwitchRow(
                stringResource(R.string.hmd_recenter_show_notice), UiSettingsStore.KEY_HMD_RECENTER_SHOW_NOTICE,
                UiSettingsStore.DEFAULT_HMD_RECENTER_SHOW_NOTICE,
            ) {}
            StoredSwitchRow(
                stringResource(R.string.hmd_recenter_detailed_log), UiSettingsStore.KEY_HMD_RECENTER_DETAILED_LOG,
                UiSettingsStore.DEFAULT_HMD_RECENTER_DETAILED_LOG,
            ) {}
        }
        // Status and details are drawn whatever the experiment switch says; the details receive
        // the switch value to decide what to show.
        HmdRecenterStatus(visual.phase)
        HmdRecenterDetails(visual, recenterEnabledState.value)
    }
}
