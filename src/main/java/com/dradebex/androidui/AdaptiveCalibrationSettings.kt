/*
 * Renders a collapsible settings section for adaptive calibration: a header button toggles
 * expansion, and when expanded an on/off switch and four numeric rows read from and write to the
 * UiSettingsStore taken from LocalUiSettingsStore. Each numeric row keeps three pieces of local
 * state: the last accepted value, the text being edited, and whether the field has focus. Typing
 * saves at once only when the text parses to a value inside the row's range. On focus loss or the
 * Done key, commit checks the draft again and rewrites the text from the last accepted value, so
 * invalid text never stays. The switch only dims and disables the rows; it never changes their
 * stored values.
 */
package com.dradebex.androidui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueStateSwitch
import com.dradebex.androidui.ui.blue.BlueUi
import java.util.Locale

/**
 * 自适应校准的设置区，使用现有的 [BlueStateSwitch] 与 [BlueUi] 配色。默认折叠；
 * 展开后显示启用开关和四个可编辑的数值：首跳等待、连续等待、窗口、静止角。
 */
@Composable
fun AdaptiveCalibrationSettings() {
    val store = LocalUiSettingsStore.current
    // expanded uses rememberSaveable so the open or closed state survives configuration changes,
    // while enabled below uses plain remember.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The store is read only on first composition; a later change to this key made elsewhere is
    // not seen while this composable stays in composition.
    val enabled = remember {
        mutableStateOf(
            store.getBoolean("calibration.adaptive.enabled", false)
        )
    }

    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            (if (expanded) "▾ " else "▸ ") +
                stringResource(R.string.adaptive_settings_title),
            color = BlueUi.colors.text,
            fontSize = 13.sp,
        )
    }
    // Returning early emits nothing below, so the rows leave composition and lose their remembered
    // drafts; reopening the section reads the saved values from the store again.
    if (!expanded) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.adaptive_enabled),
                modifier = Modifier.weight(1f),
                color = BlueUi.colors.text,
                fontSize = 13.sp,
            )
            BlueStateSwitch(
                enabled.value,
                { v ->
                    enabled.value = v
                    // Local state is set first so the switch redraws at once, then the same value
                    // is written to the store under the key read above.
                    store.putBoolean("calibration.adaptive.enabled", v)
                },
                stringResource(R.string.adaptive_enabled),
            )
        }
        // Positional arguments are default, min, max, decimals, integer flag and enabled; first
        // wait accepts 1.0 to 5.0 seconds and shows one decimal.
        AdaptiveNumberRow(
            R.string.adaptive_first_wait,
            "calibration.adaptive.first_wait",
            UiSettingsStore.DEFAULT_CAL_ADAPTIVE_FIRST_WAIT, 1.0f, 5.0f, 1, false, enabled.value,
        )
        AdaptiveNumberRow(
            R.string.adaptive_next_wait,
            "calibration.adaptive.next_wait",
            UiSettingsStore.DEFAULT_CAL_ADAPTIVE_NEXT_WAIT, 0.5f, 5.0f, 1, false, enabled.value,
        )
        // Window accepts 0.3 to 1.0 with two decimals, so 0.5 shows as "0.50".
        AdaptiveNumberRow(
            R.string.adaptive_window,
            "calibration.adaptive.window",
            UiSettingsStore.DEFAULT_CAL_ADAPTIVE_WINDOW, 0.3f, 1.0f, 2, false, enabled.value,
        )
        // The angle row is the only integer row: it is stored with putInt, defaults to 8 within 5
        // to 12, shows no decimals and uses the degrees unit.
        AdaptiveNumberRow(
            R.string.adaptive_angle,
            "calibration.adaptive.angle",
            8f, 5f, 12f, 0, true, enabled.value,
        )
    }
}

/**
 * 一个数值设置行：左侧标题，右侧是可编辑的数值和单位。输入合法时立即保存；
 * 失焦或按下完成键时，文本恢复为已提交值的格式。enabled=false 时整行半透明，
 * 输入框不可用。
 */
@Composable
private fun AdaptiveNumberRow(
    labelResId: Int,
    key: String,
    defaultValue: Float,
    min: Float,
    max: Float,
    decimals: Int,
    integer: Boolean,
    enabled: Boolean,
) {
    val store = LocalUiSettingsStore.current
    val title = stringResource(labelResId)
    val unit = stringResource(
        if (integer) R.string.adaptive_degrees else R.string.adaptive_seconds
    )
    // Integer rows read with getInt and widen to Float. Out-of-range stored values are clamped,
    // e.g. a stored 20 for the angle becomes 12, and NaN or infinity falls back to defaultValue.
    val saved = remember(key) {
        (if (integer) store.getInt(key, defaultValue.toInt()).toFloat()
        else store.getFloat(key, defaultValue)).let {
            if (it.isFinite()) it.coerceIn(min, max) else defaultValue
        }
    }
    // committed holds the last accepted value, and draft is the shown text, starting as saved
    // after formatting.
    val committed = remember(key) { mutableStateOf(saved) }
    val draft = remember(key) { mutableStateOf(format(decimals, saved)) }
    // editing records whether the field last had focus, so a commit runs only on a change from
    // focused to unfocused.
    val editing = remember(key) { mutableStateOf(false) }
    val focus = LocalFocusManager.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .padding(end = 6.dp),
            color = BlueUi.colors.text,
            fontSize = 13.sp,
        )
        BasicTextField(
            value = draft.value,
            onValueChange = { next ->
                if (next.length > 6 || next.any { !it.isDigit() && !(!integer && it == '.') } ||
                    next.count { it == '.' } > 1
                ) return@BasicTextField
                draft.value = next
                next.toFloatOrNull()?.takeIf {
                    // Only an in-range, finite value (whole for integer rows) is saved while
                    // typing. Typing "0.2" in the window row updates the draft but leaves
                    // committed and the store unchanged.
                    it.isFinite() && it in min..max && (!integer || it == it.toInt().toFloat())
                }?.let {
                    committed.value = it
                    if (integer) store.putInt(key, it.toInt()) else store.putFloat(key, it)
                }
            },
            modifier = Modifier
                .width(76.dp)
                .semantics { contentDescription = title }
                .onFocusChanged {
                    // The first focus callback reports unfocused while editing is still false, so
                    // no commit runs before the user has focused the field.
                    if (editing.value && !it.isFocused) {
                        commit(min, max, integer, store, key, draft, committed, decimals)
                    }
                    editing.value = it.isFocused
                },
            enabled = enabled,
            textStyle = TextStyle(
                color = BlueUi.colors.text,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (integer) KeyboardType.Number else KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                commit(min, max, integer, store, key, draft, committed, decimals)
                focus.clearFocus()
            }),
            singleLine = true,
            cursorBrush = SolidColor(BlueUi.colors.accent),
            decorationBox = { field ->
                val edge = if (editing.value) BlueUi.colors.accent else BlueUi.colors.slotBorder
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(BlueUi.colors.slot, BlueUi.colors.controlShape)
                        .border(1.dp, edge, BlueUi.colors.controlShape)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    contentAlignment = Alignment.TopStart,
                ) { field() }
            },
        )
        Text(
            " $unit",
            color = BlueUi.colors.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Locale.US fixes '.' as the decimal separator, matching the input filter and toFloatOrNull;
 * format(2, 0.5f) gives "0.50".
 */
private fun format(decimals: Int, value: Float): String = "%.${decimals}f".format(Locale.US, value)

/** 解析输入，合法则保存；之后把文本恢复为已提交值的格式。 */
private fun commit(
    min: Float,
    max: Float,
    integer: Boolean,
    store: UiSettingsStore,
    key: String,
    draft: MutableState<String>,
    committed: MutableState<Float>,
    decimals: Int,
) {
    // Uses the same check as onValueChange, so a value already saved while typing is written
    // again.
    draft.value.toFloatOrNull()?.takeIf {
        it.isFinite() && it in min..max && (!integer || it == it.toInt().toFloat())
    }?.let {
        committed.value = it
        if (integer) store.putInt(key, it.toInt()) else store.putFloat(key, it)
    }
    // Always rewrites the draft from committed, so invalid text such as "" or "0.2" in the window
    // row reverts to "0.50". Valid text is normalised too, e.g. "2" in a one-decimal row becomes
    // "2.0".
    draft.value = format(decimals, committed.value)
}
