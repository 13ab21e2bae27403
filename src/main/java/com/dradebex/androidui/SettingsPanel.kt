/*
 * Builds the settings card: three page buttons and the body of the chosen page, where the page is
 * held by the caller and changed through onSettingsPage. The hardware page polls MainActivity
 * every 300 ms for firmware progress and merges it with UsbCaptureService's shared flags. It runs
 * two FirmwareGroup sections that share one target state, so only the group that made the last
 * request shows progress, messages and cancel. The system page writes language, fixed landscape,
 * volume and notification permission. The bridge page shows live bridge status, stored switches,
 * the room code, a clock and the log.
 */
package com.dradebex.androidui

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueActionButton
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueOrientation
import com.dradebex.androidui.ui.blue.BlueSkinSettings
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.blueSliderColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 设置面板：HARDWARE (sensor radio sliders and firmware), SYSTEM (language, skin, orientation,
 * volume, notifications) and BRIDGE (receiver bridge settings, state and log).
 */
@Composable
internal fun SettingsPanel(
    onFixedLandscapeChanged: (Boolean) -> Unit,
    onRoomInputFocused: (Boolean) -> Unit,
    onRoomInputBoundsChanged: (Rect) -> Unit,
    settingsPage: SettingsPage,
    onSettingsPage: (SettingsPage) -> Unit,
    onAction: (String) -> Unit,
    onSensorSettingsChanged: () -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    nodes: List<SensorNodeUi>,
    onFirmwareUpdate: (Boolean, Int) -> Unit,
    onFirmwareCancel: () -> Unit,
) {
    // The empty subtitle makes ContentCard skip its subtitle line.
    ContentCard(panelTitle(Panel.SETTINGS), "") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap)) {
            // Buttons follow the enum's entry order, and the when below must name every entry.
            SettingsPage.entries.forEach { page ->
                val title = when (page) {
                    SettingsPage.HARDWARE -> R.string.settings_page_hardware
                    SettingsPage.SYSTEM -> R.string.settings_page_system
                    SettingsPage.BRIDGE -> R.string.settings_page_bridge
                }
                BlueActionButton(stringResource(title), Modifier.weight(1f), primary = page == settingsPage) {
                    onSettingsPage(page)
                }
            }
        }
        when (settingsPage) {
            SettingsPage.HARDWARE -> HardwarePage(onSensorSettingsChanged, nodes, onFirmwareUpdate, onFirmwareCancel)
            SettingsPage.SYSTEM -> SystemPage(onFixedLandscapeChanged, onAction)
            SettingsPage.BRIDGE -> BridgePage(onRoomInputFocused, onRoomInputBoundsChanged)
        }
    }
}

@Composable
private fun HardwarePage(
    onSensorSettingsChanged: () -> Unit,
    nodes: List<SensorNodeUi>,
    onFirmwareUpdate: (Boolean, Int) -> Unit,
    onFirmwareCancel: () -> Unit,
) {
    // Selection for the hardware slider rows only, separate from the one in the retargeting panel.
    val selectedSlider = remember { mutableStateOf<String?>(null) }
    // The flasher reports through the activity; the service's flags cover a request that is
    // still waiting for USB.
    val firmware by produceState(MainActivity.firmwareUpdateUiState()) {
        while (true) {
            value = MainActivity.firmwareUpdateUiState()
            delay(300L)
        }
    }
    // Either source saying running counts as running. The activity's message wins whenever it is
    // not empty.
    val running = firmware.running || UsbCaptureService.sharedFirmwareRunning
    val message = firmware.message.ifEmpty { UsbCaptureService.sharedFirmwareMessage }
    // The target of the last request made here; null until one is made.
    val target = remember { mutableStateOf<Boolean?>(null) }
    CompositionLocalProvider(
        LocalRedirectSliderSelection provides RedirectSliderSelection(selectedSlider.value) { selectedSlider.value = it },
    ) {
        BlueGroup(blueLocalizedText("通信与指示灯")) {
            HardwareSliderRows(onSensorSettingsChanged)
        }
    }
    // No nodes gives the waiting text. If every version is 0 or below, the text shows only the
    // count. Otherwise the nodes are counted per version in ascending order, e.g. versions [5, 3,
    // 3] give the entries 3→2 and 5→1, joined with ", ". A node still at 0 beside known ones forms
    // its own 0 entry.
    val trackerVersion = when {
        nodes.isEmpty() -> "等待跟踪器数据"
        nodes.all { it.firmwareVersion <= 0 } -> "${nodes.size} 个在线 · 版本读取中"
        else -> "${nodes.size} 个在线 · " + nodes.groupingBy { it.firmwareVersion }.eachCount().entries
            .sortedBy { it.key }.joinToString(transform = TrackerVersionLabel)
    }
    // A version above 0 shows as "v_<n>"; anything else shows the waiting text.
    val receiverVersion = MainActivity.receiverFirmwareVersion()
    // false is the tracker group and true is the receiver group. Both receive the same running,
    // message and progress, and each decides from target whether they belong to it.
    FirmwareGroup(false, trackerVersion, running, message, firmware.progress, target, onFirmwareUpdate, onFirmwareCancel)
    FirmwareGroup(
        true, if (receiverVersion > 0) "v_$receiverVersion" else "等待接收器版本广播",
        running, message, firmware.progress, target, onFirmwareUpdate, onFirmwareCancel,
    )
}

/**
 * Version choice, update with confirmation, and progress with cancel for one firmware target.
 */
@Composable
private fun FirmwareGroup(
    isReceiver: Boolean,
    current: String,
    running: Boolean,
    message: String,
    progress: Float,
    target: MutableState<Boolean?>,
    onFirmwareUpdate: (Boolean, Int) -> Unit,
    onFirmwareCancel: () -> Unit,
) {
    // Sorted ascending once per target kind, so the last entry is the highest version.
    val versions = remember(isReceiver) { MainActivity.firmwareVersions(isReceiver).sorted() }
    // The highest version is preselected. With no versions it is 0, which keeps the update button
    // disabled.
    var version by remember(versions) { mutableStateOf(versions.lastOrNull() ?: 0) }
    val menuOpen = remember { mutableStateOf(false) }
    val showConfirmation = remember { mutableStateOf(false) }
    // While target is null, neither group matches. An update running then shows the other-update
    // hint in both groups, and neither shows progress or cancel.
    val isThisTarget = target.value == isReceiver
    BlueGroup(blueLocalizedText(if (isReceiver) "接收器固件更新" else "跟踪器固件更新")) {
        ValueRow("当前版本", current)
        Row(verticalAlignment = Alignment.CenterVertically) {
            BlueFieldLabel("选择升级版本", Modifier.weight(1f))
            Box {
                // The menu cannot open when no version is bundled.
                TextButton(onClick = { menuOpen.value = true }, enabled = versions.isNotEmpty()) { VersionLabel(version) }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    versions.forEach { item ->
                        DropdownMenuItem(
                            text = { Row { VersionLabel(item) } },
                            onClick = VersionSelectAction({
                                version = it
                                menuOpen.value = false
                            }, item),
                        )
                    }
                }
            }
        }
        // Shown in the group that did not make the request, and in both groups while target is
        // still null.
        if (running && !isThisTarget) PanelHint("另一个固件升级正在进行，请勿拔出 USB。")
        if (running && isThisTarget) {
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        if (isThisTarget && message.isNotEmpty()) PanelHint(message)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap)) {
            // Disabled while any update runs, in either group, or when version is 0.
            TextButton(onClick = ShowConfirmationAction(showConfirmation), enabled = !running && version > 0) {
                UpdateButtonLabel(running, isThisTarget)
            }
            // Cancel appears only in the group whose request is running.
            if (running && isThisTarget) {
                TextButton(onClick = onFirmwareCancel) { Text(blueLocalizedText("取消")) }
            }
        }
        PanelHint("固件包随应用内置。升级期间请保持 USB 连接，并确保设备电量充足。")
    }
    // The dialog depends only on showConfirmation. The confirm lambda sets target before calling
    // onFirmwareUpdate, so this group owns the progress and message from the first poll after the
    // request.
    if (showConfirmation.value) {
        CompactDialog(
            onDismissRequest = DismissConfirmationAction(showConfirmation),
            title = { Text(blueLocalizedText(if (isReceiver) "升级接收器固件？" else "升级跟踪器固件？")) },
            text = {
                Text(blueLocalizedText("将写入 v_$version。请保持 USB 连接，不要关闭应用或断电；跟踪器升级完成后会发送重启指令。"))
            },
            confirmButton = {
                TextButton(onClick = ConfirmUpdateAction({
                    target.value = isReceiver
                    onFirmwareUpdate(isReceiver, version)
                }, showConfirmation)) { Text(blueLocalizedText("开始升级")) }
            },
            dismissButton = {
                TextButton(onClick = DismissConfirmationAction(showConfirmation)) { Text(blueLocalizedText("返回")) }
            },
        )
    }
}

@Composable
private fun SystemPage(onFixedLandscapeChanged: (Boolean) -> Unit, onAction: (String) -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val store = LocalUiSettingsStore.current
    val selection = LocalAppLanguage.current
    val languageMenu = remember { mutableStateOf(false) }
    val orientationResetGeneration = remember { mutableStateOf(0) }
    // The automatic entry always comes first, followed by AppLanguage.options; the list is rebuilt
    // on every composition.
    val options = listOf(AppLanguageOption(AppLanguage.AUTOMATIC, stringResource(R.string.settings_language_auto))) +
        AppLanguage.options
    BlueGroup(stringResource(R.string.settings_page_system)) {
        Box {
            // first throws if no option's tag equals the current selection's tag, so the selection
            // must always be one of these options.
            ActionRow(stringResource(R.string.settings_language), options.first { it.tag == selection.tag }.name) {
                languageMenu.value = true
            }
            DropdownMenu(expanded = languageMenu.value, onDismissRequest = LanguageDismissAction(languageMenu)) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Row(verticalAlignment = Alignment.CenterVertically) { LanguageOptionLabel(option, selection)(this) } },
                        onClick = LanguageOptionSelectAction(selection, option, languageMenu),
                    )
                }
            }
        }
        // Horizon OS keeps its own window orientation, as MainActivity does at start.
        if (!BlueOrientation.isHorizonOs(context)) {
            // A restore of the defaults bumps the generation, so the switch reads the store again.
            var fixed by remember(orientationResetGeneration.value) {
                mutableStateOf(store.getBoolean(BlueOrientation.KEY_FIXED_LANDSCAPE, BlueOrientation.DEFAULT_FIXED_LANDSCAPE))
            }
            // On toggle: local state first so the switch moves, then the store, the caller, and
            // the window orientation. If the view's context is not an Activity, the orientation
            // request is skipped. Sensor landscape allows both landscape directions.
            FormSwitchRow(stringResource(R.string.settings_fixed_landscape), fixed) {
                fixed = it
                store.putBoolean(BlueOrientation.KEY_FIXED_LANDSCAPE, it)
                onFixedLandscapeChanged(it)
                (view.context as? Activity)?.requestedOrientation =
                    if (it) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            if (!fixed) PanelHint("屏幕方向策略：跟随设备自然方向，并允许旋转")
        }
        // Read once when first composed; later writes come only from the slider below.
        var volume by remember { mutableStateOf(AppAudioVolume.get(context)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            BlueFieldLabel(stringResource(R.string.app_audio_volume), Modifier.weight(1f))
            Text(stringResource(R.string.app_audio_percent, volume), color = BlueUi.colors.text, fontSize = BlueUiDimensions.secondaryText)
        }
        // Every drag step is rounded and written at once, e.g. 42.6 becomes 43. The slider then
        // shows the rounded value.
        Slider(
            value = volume.toFloat(),
            onValueChange = {
                volume = it.roundToInt()
                AppAudioVolume.set(context, volume)
            },
            valueRange = 0f..100f,
            colors = blueSliderColors(),
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems show no
        // notification row.
        if (Build.VERSION.SDK_INT >= 33) {
            // Read once and then updated only by the launcher's result. A permission changed in
            // system settings shows only when this row is composed anew.
            var granted by remember {
                mutableStateOf(context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            }
            // The language's context is no activity, so the launcher registers with the view's one.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides view.context as ComponentActivity) {
                val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                    granted = it
                    NotificationPermissionCallback.onActivityResult(it)
                }
                // A tap asks for the permission only while it is not granted; once granted,
                // tapping does nothing.
                ActionRow(
                    stringResource(R.string.settings_notifications),
                    stringResource(if (granted) R.string.setting_enabled else R.string.setting_disabled),
                ) { if (!granted) launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }
        }
        // The action gets the orientation generation so the fixed-landscape switch above re-reads
        // the store after the defaults are restored.
        ActionRow(
            "恢复全部默认值",
            null,
            RestoreDefaultsAction(BlueOrientation.isHorizonOs(context), store, onFixedLandscapeChanged, onAction, orientationResetGeneration),
        )
    }
    // The skin settings follow the system group as their own section.
    BlueSkinSettings()
}

@Composable
private fun BridgePage(onRoomInputFocused: (Boolean) -> Unit, onRoomInputBoundsChanged: (Rect) -> Unit) {
    val context = LocalContext.current
    val store = LocalUiSettingsStore.current
    val state by UsbCaptureService.mutableBridgeState.collectAsState()
    val servers by BridgeSignalStatus.servers.collectAsState()
    val log by BridgeLog.entries.collectAsState()
    // Read once per context on the IO dispatcher. Until it finishes the list is empty, and the
    // address row shows "—".
    val addresses by produceState(emptyList<String>(), context) {
        value = withContext(Dispatchers.IO, LanAddressReader(context))
    }
    // These two mirror the stored switches so dependent rows show or hide at once. Their defaults
    // must equal those passed to the matching StoredSwitchRow calls.
    var p2p by remember { mutableStateOf(store.getBoolean(UiSettingsStore.KEY_BRIDGE_P2P, false)) }
    var randomRoom by remember { mutableStateOf(store.getBoolean(UiSettingsStore.KEY_BRIDGE_RANDOM_ROOM, true)) }
    val status = when (state.status) {
        BridgeStatus.OFF -> R.string.bridge_off
        BridgeStatus.STARTING -> R.string.bridge_starting
        BridgeStatus.WAITING -> R.string.bridge_waiting
        BridgeStatus.RECEIVING -> R.string.bridge_receiving
        BridgeStatus.INTERRUPTED -> R.string.bridge_interrupted
        BridgeStatus.CONFLICT -> R.string.bridge_room_conflict
        BridgeStatus.ERROR -> R.string.bridge_error
    }
    // The service restarts the bridge whenever one of these settings is stored.
    BlueGroup(stringResource(R.string.settings_page_bridge)) {
        // Only present parts are joined. A negative latency and a bitrate of 0 or less are left
        // out. For example RECEIVING, an empty detail, 12.4 ms and 0.0 MB/s give "<receiving text>
        // · 12 ms".
        ValueRow(
            stringResource(R.string.settings_status),
            listOfNotNull(
                stringResource(status),
                state.detail.ifEmpty { null },
                state.latencyMs.takeIf { it >= 0.0 }?.let { "%.0f ms".format(Locale.US, it) },
                state.bitrateMBps.takeIf { it > 0.0 }?.let { "%.2f MB/s".format(Locale.US, it) },
            ).joinToString(" · "),
        )
        // The empty listener means this switch only writes the store.
        StoredSwitchRow(stringResource(R.string.bridge_page_enable), UiSettingsStore.KEY_BRIDGE_ENABLED, false) {}
        StoredSwitchRow(stringResource(R.string.bridge_page_p2p), UiSettingsStore.KEY_BRIDGE_P2P, false) { p2p = it }
        if (p2p) {
            StoredSwitchRow(stringResource(R.string.bridge_page_random_room), UiSettingsStore.KEY_BRIDGE_RANDOM_ROOM, true) {
                randomRoom = it
            }
            // With a random room the stored generated code is shown read-only; otherwise the typed
            // room is edited below.
            if (randomRoom) {
                ValueRow(
                    stringResource(R.string.bridge_page_room),
                    P2pRoomCode.display(store.getString(UiSettingsStore.KEY_BRIDGE_GENERATED_ROOM, "")),
                )
            } else {
                // Typing is limited to letters, digits and '-'. The modifier reports focus changes
                // and the field's bounds in the root to the caller.
                FormFieldRow(
                    stringResource(R.string.bridge_page_room),
                    P2pRoomCode.display(store.getString(UiSettingsStore.KEY_BRIDGE_ROOM, "")),
                    KeyboardType.Ascii,
                    { it.isLetterOrDigit() || it == '-' },
                    null,
                    Modifier
                        .onFocusChanged { onRoomInputFocused(it.isFocused) }
                        .onGloballyPositioned { onRoomInputBoundsChanged(it.boundsInRoot()) },
                ) { text ->
                    val room = P2pRoomCode.normalize(text)
                    // The text is normalized first, and only a valid code is stored. The result of
                    // isValid is what the lambda returns.
                    P2pRoomCode.isValid(room).also { if (it) store.putString(UiSettingsStore.KEY_BRIDGE_ROOM, room) }
                }
            }
        }
        // Addresses are joined with ", ", and an empty list shows "—".
        ValueRow(stringResource(R.string.bridge_page_address), addresses.joinToString().ifEmpty { "—" })
        BridgeLocalClockRow()
        if (p2p) {
            BlueFieldLabel(stringResource(R.string.bridge_page_servers))
            // A disconnected server shows "—"; a connected one shows its latency in ms, or "✓"
            // when no latency is known.
            servers.forEach { server ->
                ValueRow(server.host, if (!server.connected) "—" else server.latencyMs?.let { "$it ms" } ?: "✓")
            }
        }
    }
    BlueGroup(stringResource(R.string.bridge_page_log)) {
        val formatter = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
        // The fixed 220 dp height bounds the lazy list, so long logs scroll inside it.
        LazyColumn(Modifier.fillMaxWidth().height(220.dp)) {
            // Items are addressed by index into the current log. The key and content type for each
            // index come from helper objects built over the same list.
            items(
                count = log.size,
                key = BridgeLogPanelKeyAt({ BridgeLogPanelIdKey(it as BridgeLogEntry) }, log),
                contentType = BridgeLogPanelContentTypeAt(BridgeLogPanelNoContentType, log),
            ) { index ->
                with(BridgeLogPanelItem(log, formatter)) { invoke(index) }
            }
        }
    }
}

/** The phone's clock, ticking only while the page is at least started. */
@Composable
private fun BridgeLocalClockRow() {
    val owner = LocalLifecycleOwner.current
    val active = remember { mutableStateOf(false) }
    // The observer flips active with the lifecycle. The effect's result, built from the same owner
    // and observer, is the handle run on dispose or on an owner change.
    DisposableEffect(owner) {
        val observer = BridgeLocalClockRowObserver(owner, active)
        owner.lifecycle.addObserver(observer)
        BridgeLocalClockRowDisposable(owner, observer)
    }
    // Keyed on active, so the producer restarts whenever it flips. While inactive, the loop exits
    // at once and the last time stays shown.
    val now by produceState(System.currentTimeMillis(), active.value) {
        while (active.value) {
            value = System.currentTimeMillis()
            delay(1000L)
        }
    }
    val formatter = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    ValueRow(stringResource(R.string.bridge_page_clock), formatter.format(Date(now)))
}
