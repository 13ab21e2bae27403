/*
 * Supplies the building blocks the panel bodies assemble: a card frame, label/value, switch,
 * action and hint rows, a square symbol button, and the mapping from a Panel to its title. Colours
 * come from BlueUi.colors and sizes from BlueUiDimensions on each composition. Titles, subtitles,
 * hints and shown values go through blueLocalizedText, while row labels are handed as given to
 * BlueFieldLabel or BlueFormRow. SwitchRow is the only member with state of its own. It reads
 * LocalUiSettingsStore once per key and writes back on every toggle.
 */
package com.dradebex.androidui

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueFieldLabel
import com.dradebex.androidui.ui.blue.BlueFormRow
import com.dradebex.androidui.ui.blue.BlueStateSwitch
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import com.dradebex.androidui.ui.blue.bluePanelValueTextSize

/*
 * Rows and titles shared by the panel bodies. Texts may be resource strings or legacy Chinese
 * labels; the latter are localized here.
 */

@Composable
internal fun uiText(@StringRes id: Int, vararg args: Any): String = stringResource(id, *args)

/**
 * Tab and panel name. Settings and help reuse the top-bar button names.
 */
@Composable
internal fun panelTitle(panel: Panel): String = stringResource(
    when (panel) {
        // The when is the argument value, so it must cover every Panel entry. Adding an entry to
        // Panel stops compiling here until it gets a string.
        Panel.CONTROL -> R.string.ui_panel_control
        Panel.OUTPUT -> R.string.ui_panel_output
        Panel.SKELETON -> R.string.ui_panel_skeleton
        Panel.REDIRECT -> R.string.ui_panel_redirect
        Panel.LOG -> R.string.ui_panel_log
        Panel.RECORDING -> R.string.ui_panel_recording
        Panel.SETTINGS -> R.string.blue_settings
        Panel.HELP -> R.string.blue_help
        Panel.TAP -> R.string.ui_panel_tap
    },
)

/**
 * Card with a bold title and a muted subtitle above its content.
 */
@Composable
internal fun ContentCard(title: String, subtitle: String, content: @Composable () -> Unit) {
    val colors = BlueUi.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = colors.shape,
        color = colors.card,
        contentColor = colors.text,
        border = BorderStroke(1.dp, colors.border),
    ) {
        // spacedBy puts the gap between every direct child, so title, optional subtitle and each
        // top-level layout that content emits are spaced evenly.
        Column(
            Modifier.fillMaxWidth().padding(
                horizontal = BlueUiDimensions.cardHorizontalPadding,
                vertical = BlueUiDimensions.cardVerticalPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
        ) {
            Text(
                blueLocalizedText(title),
                color = colors.text,
                fontSize = BlueUiDimensions.pageTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = 19.sp,
            )
            // A blank subtitle, such as the "" that SettingsPanel passes, leaves out the second
            // Text entirely, so no empty line and no extra gap appear.
            if (subtitle.isNotBlank()) {
                Text(
                    blueLocalizedText(subtitle),
                    color = colors.muted,
                    fontSize = BlueUiDimensions.body,
                    lineHeight = BlueUiDimensions.bodyLine,
                )
            }
            // content is a plain composable lambda, not a ColumnScope one, yet whatever it emits
            // still lands in this Column and gets the same gap spacing.
            content()
        }
    }
}

@Composable
internal fun ValueRow(label: String, value: String) {
    // Only the value is localized here; the label goes to BlueFormRow unchanged.
    BlueFormRow(label = label, value = blueLocalizedText(value))
}

/**
 * Switch row. With a key the value is read from and written to the settings store; without one
 * it is kept only while composed.
 */
@Composable
internal fun SwitchRow(label: String, default: Boolean, key: String? = null) {
    val store = LocalUiSettingsStore.current
    // The state is keyed on key alone. A later change of default does not reset it, and with a
    // null key the first default stays. With a key, a new key re-reads the store; a missing entry
    // falls back to default.
    val checked = remember(key) { mutableStateOf(if (key == null) default else store.getBoolean(key, default)) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all remaining width, which pushes the switch to the row's
        // end.
        BlueFieldLabel(label, Modifier.weight(1f).padding(end = 8.dp))
        // Local state is updated first so the switch moves at once. Only a keyed row persists, and
        // the store write happens on every toggle, including a toggle back to the starting value.
        BlueStateSwitch(
            checked = checked.value,
            onCheckedChange = {
                checked.value = it
                if (key != null) store.putBoolean(key, it)
            },
            label = blueLocalizedText(label),
        )
    }
}

/**
 * Tappable row that sends its own label to onAction; value, when given, shows at the end.
 */
@Composable
internal fun ActionRow(label: String, value: String?, onAction: (String) -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the tap area. onAction
    // gets the raw label, not the localized text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onAction(label) }
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlueFieldLabel(label, Modifier.weight(1f).padding(end = 8.dp))
        // A null value shows the "›" glyph unlocalized; a given value is localized and cut to one
        // line.
        Text(
            value?.let { blueLocalizedText(it) } ?: "›",
            color = BlueUi.colors.accent,
            fontSize = bluePanelValueTextSize(),
            maxLines = 1,
        )
    }
}

/**
 * Muted body text, localized, used for status lines and help notes under rows.
 */
@Composable
internal fun PanelHint(text: String) {
    Text(
        blueLocalizedText(text),
        color = BlueUi.colors.muted,
        fontSize = BlueUiDimensions.body,
        lineHeight = BlueUiDimensions.bodyLine,
    )
}

/**
 * Square button showing one symbol; selected uses the active colours.
 */
@Composable
internal fun IconButtonSurface(symbol: String, selected: Boolean, onClick: () -> Unit, size: Dp) {
    val colors = BlueUi.colors
    // selected switches fill, content colour and border together. The active border comes from
    // BlueUi.activeBorder rather than from the colour set.
    Surface(
        onClick = onClick,
        shape = colors.controlShape,
        color = if (selected) colors.active else colors.slot,
        contentColor = if (selected) colors.onActive else colors.text,
        border = BorderStroke(0.8.dp, if (selected) BlueUi.activeBorder else colors.slotBorder),
    ) {
        // size applies to both dimensions, which makes the button square whatever the symbol's
        // width.
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Text(symbol, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
