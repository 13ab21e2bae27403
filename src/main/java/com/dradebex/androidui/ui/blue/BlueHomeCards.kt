/*
 * Builds the home screen's collapsible cards from one HomeCard shell, whose clickable header asks
 * the caller to flip an expanded flag that the caller owns and passes back in. BlueHomeCards
 * stacks the OSC card, the capture-switch card and, while a stored flag allows it, the tap card.
 * Each card keeps its own expanded state and reads its starting values from the UiSettingsStore
 * taken from LocalUiSettingsStore. Changes leave through the caller's callbacks, except that the
 * OSC target is written through commitOscReceiverSettings and the pose-filter switch stores its
 * own setting before calling back.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.SharedPreferences
import com.dradebex.androidui.LocalUiSettingsStore
import com.dradebex.androidui.MainActivity
import com.dradebex.androidui.Panel
import com.dradebex.androidui.R
import com.dradebex.androidui.SensorNodeUi
import com.dradebex.androidui.SettingsListenerDisposable
import com.dradebex.androidui.UiSettingsStore
import com.dradebex.androidui.blueLocalizedText
import com.dradebex.androidui.panelTitle

/**
 * Collapsible home card: the header row toggles it and shows headerValue before the chevron.
 */
@Composable
internal fun HomeCard(
    title: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    headerValue: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = BlueUi.colors
    Surface(
        Modifier.fillMaxWidth(),
        shape = colors.shape,
        color = colors.card,
        contentColor = colors.text,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = BlueUiDimensions.cardHorizontalPadding)) {
            // The toggle only asks the caller: onExpandedChange receives !expanded, and nothing
            // changes on screen until the caller feeds the new value back in. Because clickable
            // comes before padding, the vertical padding is part of the touch area.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onExpandedChange(!expanded) }
                    .padding(vertical = BlueUiDimensions.cardVerticalPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title whatever width headerValue and the 20dp chevron
                // leave, and maxLines = 1 keeps a long title from making the header taller.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = BlueUiDimensions.groupTitle,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                headerValue()
                Canvas(Modifier.size(20.dp), onDraw = ChevronDrawer(colors, expanded))
            }
            // The 8dp spacer is inside the animated block, so it appears and disappears with the
            // content and a collapsed card keeps only its header padding.
            AnimatedVisibility(expanded) {
                BlueHomeCardAnimated {
                    content()
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * The home cards under the quick controls: VRChat OSC output with its target, the capture
 * switches with a link to the control panel, and the double-tap card when the tap page put it on
 * the home screen.
 */
@Composable
internal fun BlueHomeCards(
    oscEnabled: Boolean,
    onOscChanged: (Boolean) -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    onPoseFilterChanged: (Boolean) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    hasWearableNodeEight: Boolean,
    active: Boolean,
    onControl: () -> Unit,
    onOutput: () -> Unit,
    nodes: List<SensorNodeUi>,
    onTap: () -> Unit,
) {
    val settings = LocalUiSettingsStore.current
    Column(verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap)) {
        OscHomeCard(settings, oscEnabled, onOscChanged, onOutputConfigurationChanged, onOutput)
        CaptureHomeCard(settings, onAntiMagneticChanged, onPoseFilterChanged, onControl)
        // The tap page writes this key; the card follows it while composed.
        val showTap = remember { mutableStateOf(settings.getBoolean("ui.tap_assignment.home_visible", true)) }
        // Keyed on settings, so a different store disposes the old effect and registers a fresh
        // listener. The SettingsListenerDisposable returned here is disposed when this composable
        // leaves composition.
        DisposableEffect(settings) {
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == "ui.tap_assignment.home_visible") {
                    showTap.value = settings.getBoolean(key, true)
                }
            }
            settings.registerListener(listener)
            SettingsListenerDisposable(settings, listener)
        }
        // While the flag is false, the tap card is not composed at all. Its remembered expanded
        // state is dropped and built again when the flag turns true.
        if (showTap.value) {
            val expanded = remember(calculation = TapExpandedState)
            // The header shows the node count over DeviceSlotCount, so three nodes read as 3/
            // followed by that constant.
            HomeCard(
                panelTitle(Panel.TAP),
                expanded.value,
                { expanded.value = it },
                headerValue = {
                    Text("${nodes.size}/$DeviceSlotCount", color = BlueUi.colors.muted, fontSize = BlueUiDimensions.secondaryText)
                },
            ) {
                BlueActionButton(panelTitle(Panel.TAP), Modifier.fillMaxWidth(), onClick = onTap)
            }
        }
    }
}

/**
 * Keeps all editing state local. The drafts, the focus flags and the invalid-port flag are handed
 * to OutputConfigurationFields, and the discovery dialog is shown only while discovering is true.
 */
@Composable
private fun OscHomeCard(
    settings: UiSettingsStore,
    oscEnabled: Boolean,
    onOscChanged: (Boolean) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    onOutput: () -> Unit,
) {
    val title = blueLocalizedText("VRChat OSC 输出")
    val addressLabel = blueLocalizedText("OSC 目标 IP")
    val portLabel = blueLocalizedText("OSC 端口")
    val expanded = remember(calculation = OscExpandedState)
    val editingOscHost = remember { mutableStateOf(false) }
    val discovering = remember { mutableStateOf(false) }
    val oscHostDraft = remember(calculation = OscHostDraftState)
    val oscPortDraft = remember(calculation = OscPortDraftState)
    val focused = remember { mutableStateOf(false) }
    val portFocused = remember { mutableStateOf(false) }
    val oscPortInvalid = remember { mutableStateOf(false) }
    // Host and port are not remembered, so each recomposition rereads the stored target, and a
    // commit shows up in the host:port row without extra state.
    val host = settings.getString(UiSettingsStore.KEY_OSC_HOST, UiSettingsStore.DEFAULT_OSC_HOST)
    val port = settings.getInt(UiSettingsStore.KEY_OSC_PORT, UiSettingsStore.DEFAULT_OSC_PORT)
    HomeCard(
        title,
        expanded.value,
        { expanded.value = it },
        headerValue = { BlueStateSwitch(oscEnabled, onOscChanged, title, Modifier.padding(end = 8.dp)) },
    ) {
        if (editingOscHost.value) {
            OutputConfigurationFields(
                addressLabel, focused, oscHostDraft, portLabel, portFocused, oscPortDraft, oscPortInvalid,
                settings, onOutputConfigurationChanged, editingOscHost,
            )
        } else {
            BlueFormRow(addressLabel, "$host:$port")
        }
        // The edit button toggles, so a second press hides the fields. Each press first resets
        // both drafts from the stored host and port, which replaces any unsaved text.
        Row(horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap)) {
            // Editing starts from the stored target.
            TextButton(
                onClick = {
                    oscHostDraft.value = host
                    oscPortDraft.value = port.toString()
                    editingOscHost.value = !editingOscHost.value
                },
                content = OscTargetEditLabel,
            )
            TextButton(onClick = { discovering.value = true }) { Text(stringResource(R.string.osc_discovery_title)) }
            TextButton(onClick = onOutput) { Text(panelTitle(Panel.OUTPUT)) }
        }
    }
    // Composed outside HomeCard, so the dialog stays up whatever the card's expanded state is.
    // Manual entry closes the dialog and opens the same editor as the edit button, and also
    // expands the card so the fields are visible. Apply turns the port into text because
    // commitOscReceiverSettings takes it as a string.
    if (discovering.value) {
        OscTargetDiscoveryDialog(
            state = MainActivity.hmdSnapshot(),
            onDismiss = { discovering.value = false },
            onManual = {
                discovering.value = false
                oscHostDraft.value = host
                oscPortDraft.value = port.toString()
                editingOscHost.value = true
                expanded.value = true
            },
            onApply = { nextHost, nextPort ->
                commitOscReceiverSettings(nextHost, nextPort.toString(), oscPortInvalid, settings, onOutputConfigurationChanged)
                discovering.value = false
            },
        )
    }
}

/**
 * Starts collapsed each time it enters composition. Both switch values are read from settings once
 * at that point, and no listener refreshes them while the card is shown.
 */
@Composable
private fun CaptureHomeCard(
    settings: UiSettingsStore,
    onAntiMagneticChanged: (Boolean) -> Unit,
    onPoseFilterChanged: (Boolean) -> Unit,
    onControl: () -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    val antiMagnetic = remember {
        mutableStateOf(settings.getBoolean(UiSettingsStore.KEY_ANTI_MAGNETIC_MODE, UiSettingsStore.DEFAULT_ANTI_MAGNETIC_MODE))
    }
    val poseFilter = remember {
        mutableStateOf(settings.getBoolean(UiSettingsStore.KEY_CAL_USE_FILTER, UiSettingsStore.DEFAULT_CAL_USE_FILTER))
    }
    HomeCard(
        blueLocalizedText("校准参数"),
        expanded.value,
        { expanded.value = it },
        headerValue = {},
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BlueFieldLabel("抗磁模式", Modifier.weight(1f))
            // This switch updates only its local state and calls onAntiMagneticChanged; unlike the
            // pose-filter switch below, it writes nothing to settings here.
            BlueStateSwitch(antiMagnetic.value, {
                antiMagnetic.value = it
                onAntiMagneticChanged(it)
            }, blueLocalizedText("抗磁模式"))
        }
        BlueFormDivider()
        Row(Modifier.fillMaxWidth().padding(top = BlueUiDimensions.gap), verticalAlignment = Alignment.CenterVertically) {
            BlueFieldLabel("运动平滑", Modifier.weight(1f))
            // The order is local state, then the stored KEY_CAL_USE_FILTER value, then the
            // callback, so the setting already holds the new value by the time onPoseFilterChanged
            // runs.
            BlueStateSwitch(poseFilter.value, {
                poseFilter.value = it
                settings.putBoolean(UiSettingsStore.KEY_CAL_USE_FILTER, it)
                onPoseFilterChanged(it)
            }, blueLocalizedText("运动平滑"))
        }
        TextButton(onClick = onControl) { Text(panelTitle(Panel.CONTROL)) }
    }
}
