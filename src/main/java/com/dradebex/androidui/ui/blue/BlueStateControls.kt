/*
 * Draws the blue UI's form controls: a toggle chip, field labels, a text-field frame, a row
 * divider and slider colors. Each control takes its palette from BlueUi.colors, and the switch and
 * the divider also take skin-specific fixed colors from LocalBlueTheme. Two composition locals
 * steer them. LocalBlueFormGroup enables BlueFormDivider. LocalBluePanelFormText moves the switch
 * status text, field labels and bluePanelValueTextSize to the secondary text size with normal
 * weight. Both locals default to false, so a caller must provide true around a subtree to change
 * these controls.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.R
import com.dradebex.androidui.blueLocalizedText

/*
 * 控件状态：开关、输入框、分隔线与滑块配色。边框+圆角6（不是胶囊）。
 */

/** 表单分组：为 true 时 [BlueFormDivider] 才绘制分隔线 */
val LocalBlueFormGroup: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** 面板表单文字：为 true 时 [BlueStateSwitch]、[BlueFieldLabel] 与 [bluePanelValueTextSize] 使用次要文字字号 */
val LocalBluePanelFormText: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The chip shows a glyph plus the enabled or disabled string, never the label itself; the label
 * reaches accessibility only as the content description.
 */
@Composable
fun BlueStateSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    val c = BlueUi.colors
    val formPanelText = LocalBluePanelFormText.current
    val skin = LocalBlueTheme.current.skin
    // INDUSTRIAL swaps the off track and off border for fixed colors instead of the palette slot
    // colors.
    val industrial = skin == BlueSkin.INDUSTRIAL
    // This when has no else branch, so every skin must be matched, and adding a skin value forces
    // a new on-track color here.
    val trackOn = when (skin) {
        BlueSkin.DARK -> Color(0xFF064E3B)
        BlueSkin.INDUSTRIAL -> c.active
        BlueSkin.SHIMMER -> Color(0xFF0050A8)
        BlueSkin.CONTRAST -> Color(0xFFB0003B)
    }
    val trackOff = if (industrial) Color(0xFFCBD5E1) else c.slot
    val track = if (checked) trackOn else trackOff
    // For the on border only DARK gets a fixed color; the other skins use BlueUi.activeBorder.
    val borderColor = if (checked) {
        if (skin == BlueSkin.DARK) Color(0xFF10B981) else BlueUi.activeBorder
    } else {
        if (industrial) Color(0xFF94A1B2) else c.slotBorder
    }
    val statusDot = if (checked) {
        when (skin) {
            BlueSkin.DARK -> Color(0xFF34D399)
            BlueSkin.INDUSTRIAL -> Color(0xFF86EFAC)
            else -> c.onActive
        }
    } else {
        c.muted
    }
    val statusText = if (checked) {
        when (skin) {
            BlueSkin.DARK -> Color(0xFF6EE7B7)
            else -> c.onActive
        }
    } else {
        c.muted
    }

    // toggleable with Role.Switch makes the whole chip one tap target that calls onCheckedChange
    // with the negated value; mergeDescendants = false keeps the inner Texts as separate semantics
    // nodes.
    Box(
        modifier = modifier
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = track,
            border = BorderStroke(0.8.dp, borderColor),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (checked) "●" else "○",
                    color = statusDot,
                    fontSize = 10.sp,
                )
                // Panel form text wins over state: with it set, the weight is Normal in both
                // states; otherwise it is Bold when checked and Medium when not.
                Text(
                    text = stringResource(
                        if (checked) R.string.setting_enabled else R.string.setting_disabled,
                    ),
                    color = statusText,
                    fontSize = if (formPanelText) BlueUiDimensions.secondaryText else 12.sp,
                    fontWeight = if (formPanelText) {
                        FontWeight.Normal
                    } else if (checked) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Medium
                    },
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The text goes through blueLocalizedText before it is drawn. In panel form mode the size, weight
 * and line height drop to secondaryText, Normal and bodyLine; otherwise they are fieldLabel, Bold
 * and 18sp.
 */
@Composable
fun BlueFieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    val formPanelText = LocalBluePanelFormText.current
    Text(
        text = blueLocalizedText(text),
        modifier = modifier,
        color = BlueUi.colors.text,
        fontSize = if (formPanelText) BlueUiDimensions.secondaryText else BlueUiDimensions.fieldLabel,
        fontWeight = if (formPanelText) FontWeight.Normal else FontWeight.Bold,
        lineHeight = if (formPanelText) BlueUiDimensions.bodyLine else 18.sp,
    )
}

/**
 * Value text beside a control follows the same size rule as the switch status text: secondaryText
 * in panel form mode, 12sp otherwise.
 */
@Composable
fun bluePanelValueTextSize() =
    if (LocalBluePanelFormText.current) BlueUiDimensions.secondaryText else 12.sp

/**
 * 蓝色文本框容器：实边框+圆角6，内容靠右居中。
 */
@Composable
fun BlueInputDecoration(
    focused: Boolean,
    innerTextField: @Composable () -> Unit,
    isError: Boolean = false,
) {
    val c = BlueUi.colors
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = BlueUiDimensions.fieldHeight)
            .border(
                width = 0.8.dp,
                color = when {
                    // Error takes precedence over focus, so an errored field keeps the error
                    // border even while focused.
                    isError -> c.error
                    focused -> c.accent
                    else -> c.slotBorder
                },
                shape = shape,
            )
            .background(color = c.slot, shape = shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        innerTextField()
    }
}

/** 表单行间分隔线：仅在 [LocalBlueFormGroup] 内绘制 */
@Composable
fun BlueFormDivider() {
    // Outside a form group nothing is emitted, so the divider takes no space.
    if (!LocalBlueFormGroup.current) return
    val skin = LocalBlueTheme.current.skin
    val lineTone = if (skin == BlueSkin.DARK) {
        Color(0xFF1E293B)
    } else if (skin == BlueSkin.INDUSTRIAL) {
        Color(0xFF94A1B2)
    } else {
        BlueUi.colors.border
    }
    // The 0.6 alpha applies on top of every tone, including the palette border, so the fixed skin
    // tones are also drawn at 60% opacity.
    Divider(
        modifier = Modifier.fillMaxWidth(),
        thickness = 0.6.dp,
        color = lineTone.copy(alpha = 0.6f),
    )
}

/**
 * Thumb and active track share the accent color, so only the inactive track, in slotBorder, sets
 * the unfilled part apart.
 */
@Composable
fun blueSliderColors(): SliderColors = SliderDefaults.colors(
    thumbColor = BlueUi.colors.accent,
    activeTrackColor = BlueUi.colors.accent,
    inactiveTrackColor = BlueUi.colors.slotBorder,
)
