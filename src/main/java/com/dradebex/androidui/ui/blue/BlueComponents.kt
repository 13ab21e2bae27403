/*
 * Holds the shared Compose widgets of the blue UI: two styles of action button, a titled group
 * card, a form row and the skin picker. Every widget reads its colors from BlueUi.colors and its
 * sizes from BlueUiDimensions. BlueHomeActionButton and BlueSkinSettings also read LocalBlueTheme,
 * so a skin change restyles them on recomposition. BlueGroup provides LocalBlueFormGroup as true
 * to whatever it wraps. BlueSkinSettings composes a BlueGroup and keeps a local expanded flag;
 * while the flag is set, a CompactDialog lists every BlueSkin as a BlueActionButton, and tapping
 * one calls theme.select and closes the dialog.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradebex.androidui.CompactDialog
import com.dradebex.androidui.R

/**
 * Surface-based button whose primary style paints a two-color vertical gradient chosen by skin,
 * while the non-primary style uses the flat slot colors; warning replaces the skin gradient,
 * border and text color with fixed warning colors.
 */
@Composable
fun BlueHomeActionButton(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    warning: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = BlueUi.colors
    val dimensions = BlueUiDimensions
    val skin = LocalBlueTheme.current.skin
    // The gradient is drawn only when primary is true. With warning = true and primary = false,
    // the button keeps colors.slot and colors.slotBorder, and only the text takes the warning
    // color.
    val gradient = if (warning) {
        listOf(Color(0xFFFFD76A), Color(0xFFE9A923))
    } else {
        // This when is used as an expression, so it must cover every BlueSkin; a new skin entry
        // needs a branch here and in the border below, or the file will not compile.
        when (skin) {
            BlueSkin.DARK -> listOf(Color(0xFF2E313A), Color(0xFF1A1C22))
            BlueSkin.INDUSTRIAL -> listOf(Color(0xFF666666), Color(0xFF4F4F4F))
            BlueSkin.SHIMMER -> listOf(Color(0xFF007AFF), Color(0xFF0056B3))
            BlueSkin.CONTRAST -> listOf(Color(0xFF1B082C), Color(0xFF0E0417))
        }
    }
    val border = if (warning) {
        Color(0xFFFFD76A)
    } else {
        when (skin) {
            BlueSkin.DARK -> Color.White.copy(alpha = 0.22f)
            BlueSkin.INDUSTRIAL -> Color(0xFF3D3D3D)
            BlueSkin.SHIMMER -> Color(0x88007AFF)
            BlueSkin.CONTRAST -> Color(0xFF00F0FF)
        }
    }
    // Checked in order, so compact wins: a button with compact = true and primary = true gets
    // formActionHeight, not actionHeight.
    val height = when {
        compact -> dimensions.formActionHeight
        primary -> dimensions.actionHeight
        else -> dimensions.secondaryHeight
    }
    // Warning wins over everything. Only a primary button on the CONTRAST skin uses colors.accent;
    // any other primary button gets white text.
    val content = when {
        warning -> Color(0xFF221800)
        primary && skin == BlueSkin.CONTRAST -> colors.accent
        primary -> Color.White
        else -> colors.text
    }
    val borderWidth = if (primary) 1.2.dp else 0.8.dp
    // Only a primary, non-compact button sizes its font from its own text through
    // actionText(text); every other combination uses the fixed secondaryText size.
    val fontSize = if (compact || !primary) dimensions.secondaryText else dimensions.actionText(text)
    // A primary button has a transparent Surface, so the gradient Box inside shows through. The
    // skin border applies only to primary buttons, and the rest use slotBorder.
    Surface(
        onClick = onClick,
        modifier = modifier.height(height),
        shape = colors.actionShape,
        color = if (primary) Color.Transparent else colors.slot,
        border = BorderStroke(borderWidth, if (primary) border else colors.slotBorder),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (primary) Modifier.background(Brush.verticalGradient(gradient)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp),
                color = content,
                fontSize = fontSize,
                fontWeight = if (primary) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Material3 Button variant with no skin or warning logic. A primary button fills with
 * colors.action and draws its border in that same color. Elevation is set to zero, so the border
 * alone outlines the button.
 */
@Composable
fun BlueActionButton(text: String, modifier: Modifier = Modifier, primary: Boolean = false, onClick: () -> Unit) {
    val colors = BlueUi.colors
    val dimensions = BlueUiDimensions
    Button(
        onClick = onClick,
        modifier = modifier.height(if (primary) dimensions.actionHeight else dimensions.secondaryHeight),
        shape = colors.actionShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) colors.action else colors.slot,
            contentColor = if (primary) colors.onAction else colors.text,
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
        border = BorderStroke(if (primary) 1.2.dp else 0.8.dp, if (primary) colors.action else colors.slotBorder),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
    ) {
        Text(
            text = text,
            fontSize = if (primary) BlueUiDimensions.actionText(text) else BlueUiDimensions.secondaryText,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Medium,
            lineHeight = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Overload for groups without a leading title element; it forwards with titleLeading set to null.
 */
@Composable
fun BlueGroup(title: String, titleAction: @Composable (() -> Unit)? = null, content: @Composable () -> Unit) {
    BlueGroup(title = title, titleLeading = null, titleAction = titleAction, content = content)
}

/**
 * Card with a header row and a body. The title takes weight 1f, so it fills the width left between
 * the optional leading and trailing composables and pushes titleAction to the end.
 */
@Composable
fun BlueGroup(
    title: String,
    titleLeading: (@Composable () -> Unit)?,
    titleAction: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    val colors = BlueUi.colors
    Surface(shape = colors.shape, color = colors.card, contentColor = colors.text, border = BorderStroke(1.dp, colors.border)) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = BlueUiDimensions.cardHorizontalPadding, vertical = BlueUiDimensions.formVerticalPadding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                titleLeading?.invoke()
                Text(title, modifier = Modifier.weight(1f), color = colors.text, fontSize = BlueUiDimensions.groupTitle, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
                titleAction?.invoke()
            }
            // LocalBlueFormGroup is true only inside content. The header row and anything outside
            // this group see the value provided higher up.
            CompositionLocalProvider(LocalBlueFormGroup provides true, content = content)
        }
    }
}
@Composable
fun BlueSkinSettings() {
    val theme = LocalBlueTheme.current
    val colors = BlueUi.colors
    // Plain remember, so the dialog's open state is lost if the composition is recreated.
    var expanded by remember { mutableStateOf(false) }
    // The header button opens the picker dialog. The dark row further down switches the skin
    // directly, without going through the dialog.
    BlueGroup(title = stringResource(R.string.blue_appearance)) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            BlueFieldLabel(stringResource(R.string.blue_skin), Modifier.weight(1f))
            Text(
                text = stringResource(theme.skin.title),
                color = colors.text,
                fontSize = BlueUiDimensions.caption,
            )
        }
        Text(
            text = stringResource(R.string.blue_skin_hint),
            color = colors.muted,
            fontSize = BlueUiDimensions.body,
            lineHeight = BlueUiDimensions.bodyLine,
        )
        BlueFormDivider()
        // Always selects BlueSkin.DARK, whatever the current skin is. "BETA V2" is shown as
        // literal text and not read from resources.
        TextButton(
            onClick = { theme.select(BlueSkin.DARK) },
        ) {
            BlueFormRow(
                label = stringResource(R.string.blue_skin_dark),
                value = "BETA V2",
            )
        }
    }
    // Dismissing the dialog and pressing cancel both clear the flag and leave the theme as it was;
    // only a skin button calls theme.select.
    if (expanded) {
        CompactDialog(
            onDismissRequest = { expanded = false },
            title = { Text(text = stringResource(R.string.blue_skin)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The entry equal to the current skin is drawn as primary, which also gives it
                    // bold text and the text-dependent font size from actionText.
                    BlueSkin.entries.forEach { skin ->
                        BlueActionButton(
                            text = stringResource(skin.title),
                            modifier = Modifier.fillMaxWidth(),
                            primary = skin == theme.skin,
                            onClick = {
                                theme.select(skin)
                                expanded = false
                            },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { expanded = false }) {
                    Text(text = stringResource(R.string.cancel))
                }
            },
        )
    }
}

/**
 * Label on the left taking the free width, value text on the right.
 */
@Composable
fun BlueFormRow(label: String, value: String) {
    // The label's weight lets it absorb free width. The value is capped at one line and uses the
    // default clipping rather than an ellipsis, with its size from bluePanelValueTextSize.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BlueFieldLabel(label, Modifier.weight(1f))
        Text(value, color = BlueUi.colors.muted, fontSize = bluePanelValueTextSize(), maxLines = 1)
    }
}
