/*
 * Builds the output settings screen as three groups of rows, each bound to a key in the settings
 * store obtained from LocalUiSettingsStore. StoredSwitchRow, StoredIntRow and StoredTextRow read
 * their start value from the store, write a committed value back and only then call their action.
 * The int and text rows go through FormFieldRow, which edits a local draft and commits it only on
 * the keyboard's Done action. Redirect slider rows share one selection through a CompositionLocal.
 * The defaults action writes the store directly and bumps a generation counter so the first group
 * is rebuilt and reads the store again.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormTextFieldDecoration
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueStateSwitch
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.isIpv4Character
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 八点选择：OSC 追踪器槽位 0..7 的名称，默认开启前六个（0x3F） */
private val oscTrackerNames = listOf("腰部", "胸部", "左脚", "右脚", "左腿", "右腿", "左肘", "右肘")

/**
 * 动作输出面板。Every edit is stored first and then reported through onOscEndpointChanged, which
 * pushes the whole stored output configuration; onEndpointChanged only receives messages.
 */
@Composable
internal fun OutputPanel(
    oscEnabled: Boolean,
    websocketListening: Boolean,
    onOscEndpointChanged: () -> Unit,
    onEndpointChanged: (String) -> Unit,
) {
    val store = LocalUiSettingsStore.current
    val context = LocalContext.current
    // Name of the selected redirect slider row, or null when none is selected; one value for the
    // whole panel.
    val selectedSlider = remember { mutableStateOf<String?>(null) }
    // Bumped by the defaults action so every stored row re-reads its value.
    val resetGeneration = remember { mutableStateOf(0) }
    // Kept as state rather than read per row because the listen-address and status rows below
    // depend on it; remembered without a key, so the store is read once and the defaults action
    // leaves it alone.
    val websocketEnabled = remember { mutableStateOf(store.getBoolean("output.websocket.enabled", true)) }
    val websocketPort = remember { mutableStateOf(store.getInt("output.websocket.port", UiSettingsStore.DEFAULT_WS_PORT)) }
    // Starts as an empty list and is filled once the address read finishes on the IO dispatcher;
    // it is re-run only if the context changes.
    val addresses by produceState(emptyList<String>(), context) {
        value = withContext(Dispatchers.IO) { LocalLanAddress.read(context) }
    }
    // The setter writes the remembered state, so selecting a slider in one row deselects it in
    // every other row.
    CompositionLocalProvider(
        LocalRedirectSliderSelection provides RedirectSliderSelection(selectedSlider.value) { selectedSlider.value = it },
    ) {
        ContentCard(panelTitle(Panel.OUTPUT), "输出参数直接作用于核心姿态与节点广播；WebSocket 在本机所有网络接口监听。") {
            // When resetGeneration changes, everything inside is thrown away and composed again,
            // so remember(key) in StoredSwitchRow and remember(initial) in FormFieldRow reread the
            // freshly written store values; the network and OSC groups sit outside this key and
            // are not reset.
            key(resetGeneration.value) {
                BlueGroup(title = blueLocalizedText("姿态与位置")) {
                    StoredSwitchRow("左右镜像（仅 3D/WebSocket）", "output.pc.mirror", true, OutputPanelSwitchAction(onOscEndpointChanged))
                    StoredSwitchRow("锁定位移", "output.pc.fix_position", false, OutputPanelToggleAction(onOscEndpointChanged))
                    StoredSwitchRow("锁定高度", "output.pc.fix_height", false, OutputPanelFlagAction(onOscEndpointChanged))
                    StoredSwitchRow("姿态冻结", "output.pc.freeze_pose", false, OutputPanelSwitchAction(onOscEndpointChanged))
                    RedirectSliderRow("位置偏移 X (m)", "0.00", "output.pc.offset_x", OutputPanelScaleAction(onOscEndpointChanged), -2f..2f, 0.01f)
                    RedirectSliderRow("位置偏移 Y (m)", "0.00", "output.pc.offset_y", OutputPanelScaleAction(onOscEndpointChanged), -2f..2f, 0.01f)
                    RedirectSliderRow("位置偏移 Z (m)", "0.00", "output.pc.offset_z", OutputPanelScaleAction(onOscEndpointChanged), -2f..2f, 0.01f)
                    // No error text is passed, so an out-of-range heading such as 200 only turns
                    // the field red.
                    StoredIntRow("航向角 (°)", "output.pc.heading_degrees", UiSettingsStore.DEFAULT_OUTPUT_HEADING_DEGREES, -180..180, null, OutputPanelCountAction(onOscEndpointChanged))
                    StoredIntRow("自动重置间隔 (min)", "output.pc.auto_reset_minutes", UiSettingsStore.DEFAULT_OUTPUT_AUTO_RESET_MINUTES, 0..120, null, OutputPanelSliderAction(onOscEndpointChanged))
                    // Reports through onEndpointChanged alone; no configuration push is made here.
                    ActionRow("重置输出原点", null, OutputOriginResetAction(onEndpointChanged))
                    // Order matters: all defaults are written first, then the generation bump
                    // rebuilds the rows, and only then is the configuration pushed, so the push
                    // carries the restored values.
                    ActionRow("恢复默认输出参数", null) {
                        store.putBoolean("output.pc.mirror", true)
                        listOf("output.pc.fix_position", "output.pc.fix_height", "output.pc.freeze_pose")
                            .forEach { store.putBoolean(it, false) }
                        listOf("output.pc.offset_x", "output.pc.offset_y", "output.pc.offset_z").forEach { store.putFloat(it, 0f) }
                        store.putInt("output.pc.heading_degrees", UiSettingsStore.DEFAULT_OUTPUT_HEADING_DEGREES)
                        store.putInt("output.pc.auto_reset_minutes", UiSettingsStore.DEFAULT_OUTPUT_AUTO_RESET_MINUTES)
                        resetGeneration.value += 1
                        onOscEndpointChanged()
                        onEndpointChanged("动作输出参数已恢复默认值")
                    }
                }
            }
            // Not inside the reset key, so the defaults action does not touch these rows.
            BlueGroup(title = blueLocalizedText("网络输出")) {
                // Uses FormSwitchRow with the remembered state instead of StoredSwitchRow so the
                // status row below sees the change in the same composition.
                FormSwitchRow("WebSocket 输出", websocketEnabled.value) {
                    websocketEnabled.value = it
                    store.putBoolean("output.websocket.enabled", it)
                    onOscEndpointChanged()
                }
                ValueRow(
                    "监听地址",
                    addresses.ifEmpty { listOf("0.0.0.0") }.joinToString { "$it:${websocketPort.value}" },
                )
                // A disabled WebSocket wins over the caller's listening flag; enabled but not
                // listening is shown as starting or retrying.
                ValueRow(
                    "监听状态",
                    when {
                        !websocketEnabled.value -> "已关闭"
                        websocketListening -> "运行中"
                        else -> "启动中 / 自动重试"
                    },
                )
                // Text that does not parse or lies outside 1..65535 is refused and shows the
                // hmd_invalid_port string; the action is also handed the websocketPort state.
                StoredIntRow(
                    "WebSocket 端口", "output.websocket.port", UiSettingsStore.DEFAULT_WS_PORT, 1..65535, stringResource(R.string.hmd_invalid_port),
                    OutputPanelWebsocketPortAction(onOscEndpointChanged, websocketPort),
                )
                StoredSwitchRow("VMC 输出", "output.vmc.enabled", true, OutputPanelToggleAction(onOscEndpointChanged))
                StoredTextRow("VMC 目标 IP", "output.vmc.host", "127.0.0.1", OutputPanelTextAction(onOscEndpointChanged))
                StoredIntRow(
                    "VMC 端口", "output.vmc.port", UiSettingsStore.DEFAULT_VMC_PORT, 1..65535, stringResource(R.string.hmd_invalid_port),
                    OutputPanelCountAction(onOscEndpointChanged),
                )
                OutputPanelScaleRow(onOscEndpointChanged)
            }
            // The title switch shows the caller's oscEnabled rather than a stored value, so it
            // only flips once the caller recomposes with the new flag.
            BlueGroup(
                title = blueLocalizedText("VRChat OSC 输出"),
                titleAction = {
                    BlueStateSwitch(
                        oscEnabled,
                        {
                            // The root listener on this key updates the shared OSC state before
                            // the configuration is pushed.
                            store.putBoolean("output.vrchat_osc.enabled", it)
                            onOscEndpointChanged()
                        },
                        blueLocalizedText("VRChat OSC 输出"),
                    )
                },
            ) {
                StoredTextRow("OSC 目标 IP", "output.vrchat_osc.host", "127.0.0.1", OutputPanelTextFieldAction(onOscEndpointChanged))
                StoredIntRow(
                    "OSC 端口", "output.vrchat_osc.port", UiSettingsStore.DEFAULT_OSC_PORT, 1..65535, stringResource(R.string.hmd_invalid_port),
                    OutputPanelSliderAction(onOscEndpointChanged),
                )
                StoredSwitchRow("膝盖位置", "output.vrchat_osc.knee_position", true, OutputPanelFlagAction(onOscEndpointChanged))
                PanelHint("开启时，左右腿输出大腿靠近膝盖的挂载点；关闭时输出小腿挂载点。")
                // One switch per slot 0..7, with the key and default taken from UiSettingsStore
                // for that slot index.
                oscTrackerNames.forEachIndexed { slot, name ->
                    StoredSwitchRow(
                        name,
                        UiSettingsStore.oscTrackerKey(slot),
                        UiSettingsStore.oscTrackerDefaultEnabled(slot),
                        OutputPanelSwitchAction(onOscEndpointChanged),
                    )
                }
            }
        }
    }
}

/** A label and a switch; the label text goes through the legacy localization. */
@Composable
internal fun FormSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all width left over, pushing the switch to the end of the row.
        BlueFieldLabel(label, Modifier.weight(1f).padding(end = 8.dp))
        BlueStateSwitch(checked, onCheckedChange, blueLocalizedText(label))
    }
}

/** A switch bound to a stored Boolean; the value is saved before onChanged runs. */
@Composable
internal fun StoredSwitchRow(label: String, key: String, default: Boolean, onChanged: (Boolean) -> Unit) {
    val store = LocalUiSettingsStore.current
    // Keyed on the store key, so the value is read again when a row is reused for another key or
    // rebuilt after a reset.
    var checked by remember(key) { mutableStateOf(store.getBoolean(key, default)) }
    FormSwitchRow(label, checked) {
        checked = it
        store.putBoolean(key, it)
        onChanged(it)
    }
}

/** A whole number bound to a stored Int; out-of-range values are refused and keep the field red. */
@Composable
internal fun StoredIntRow(
    label: String,
    key: String,
    default: Int,
    range: IntRange,
    error: String?,
    onChanged: (Int) -> Unit,
) {
    val store = LocalUiSettingsStore.current
    // The filter lets '-' through anywhere, so text such as "1-2" can be typed but fails
    // toIntOrNull at commit; "70000" with range 1..65535 parses but fails the range check, so
    // commit returns false and the field stays red.
    FormFieldRow(label, store.getInt(key, default).toString(), KeyboardType.Number, { it.isDigit() || it == '-' }, error) { text ->
        val value = text.toIntOrNull()?.takeIf { it in range } ?: return@FormFieldRow false
        store.putInt(key, value)
        onChanged(value)
        true
    }
}

/** An IPv4 host bound to a stored String; only a valid address is saved. */
@Composable
internal fun StoredTextRow(label: String, key: String, default: String, onChanged: (String) -> Unit) {
    val store = LocalUiSettingsStore.current
    // Only characters accepted by isIpv4Character can be typed; what is saved and reported is the
    // value OscTargetPolicy.ipv4 returns, not the raw text, and there is no error message, only
    // the red field.
    FormFieldRow(label, store.getString(key, default), KeyboardType.Ascii, ::isIpv4Character, null) { text ->
        val host = OscTargetPolicy.ipv4(text) ?: return@FormFieldRow false
        store.putString(key, host)
        onChanged(host)
        true
    }
}

/**
 * Edits a draft and commits it on Done; commit returns false to refuse the draft, which marks the
 * field invalid until the next edit.
 */
@Composable
internal fun FormFieldRow(
    label: String,
    initial: String,
    keyboardType: KeyboardType,
    filter: (Char) -> Boolean,
    error: String?,
    fieldModifier: Modifier = Modifier,
    commit: (String) -> Boolean,
) {
    val focusManager = LocalFocusManager.current
    val description = blueLocalizedText(label)
    // Keyed on initial, so the draft is replaced whenever the stored value passed in changes.
    var text by remember(initial) { mutableStateOf(initial) }
    // Drives the decoration's focused look.
    var focused by remember { mutableStateOf(false) }
    // Set only by a refused commit and cleared by the next edit.
    var invalid by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlueFieldLabel(label, Modifier.weight(1f).padding(end = 8.dp))
        // Each edit drops characters the filter refuses and keeps at most 20; with the number
        // filter, pasting "12a34" leaves "1234". On Done a refused draft keeps focus so it can be
        // corrected, while an accepted one clears focus.
        BasicTextField(
            value = text,
            onValueChange = {
                text = it.filter(filter).take(20)
                invalid = false
            },
            singleLine = true,
            textStyle = TextStyle(
                color = BlueUi.colors.text,
                fontSize = BlueUiDimensions.secondaryText,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                invalid = !commit(text)
                if (!invalid) focusManager.clearFocus()
            }),
            cursorBrush = SolidColor(BlueUi.colors.accent),
            modifier = fieldModifier
                .weight(1f)
                .semantics { contentDescription = description }
                .onFocusChanged { focused = it.isFocused },
            decorationBox = { inner -> BlueFormTextFieldDecoration(focused, inner, invalid) },
        )
    }
    // The error line appears under the row only when the draft was refused and the caller gave an
    // error text.
    if (invalid && error != null) {
        Text(error, color = BlueUi.colors.error, fontSize = BlueUiDimensions.body)
    }
}
