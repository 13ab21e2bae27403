/*
 * Provides a two-option segmented toggle and a calibration-mode wrapper that maps standard and
 * advanced onto it. The toggle draws a sliding thumb behind two selectable halves. A tap reports
 * the tapped half, and a long enough horizontal swipe reports the side it moved toward. The toggle
 * keeps no selection of its own, so the caller must feed the value from onSelected back into
 * selectedSecond for the thumb to move.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.R
import kotlin.math.abs

/**
 * Standard is the left half and advanced the right, so onSelected receives true when advanced is
 * chosen.
 */
@Composable
fun BlueCalibrationMode(
    advanced: Boolean,
    onSelected: (Boolean) -> Unit
) {
    BlueSegmentedToggle(
        first = stringResource(R.string.blue_calibration_standard),
        second = stringResource(R.string.blue_calibration_advanced),
        selectedSecond = advanced,
        compact = false,
        onSelected = onSelected
    )
}

@Composable
fun BlueSegmentedToggle(
    first: String,
    second: String,
    selectedSecond: Boolean,
    compact: Boolean = false,
    onSelected: (Boolean) -> Unit
) {
    val colors = BlueUi.colors
    // The pointerInput block is keyed only on swipeThreshold, so its coroutine is not restarted
    // when onSelected changes; reading the callback through this state lets a finished drag call
    // the latest one.
    val currentOnSelected by rememberUpdatedState(onSelected)
    // At density 2.0 this is 36 px. Because it is also the pointerInput key, a density change
    // restarts the gesture detector with the new threshold.
    val swipeThreshold = with(LocalDensity.current) { 18.dp.toPx() }
    BoxWithConstraints(
        modifier = Modifier
            .width(128.dp)
            .height(if (compact) BlueUiDimensions.formActionHeight else 36.dp)
            .clip(colors.actionShape)
            .background(colors.slot, colors.actionShape)
            .border(0.8.dp, colors.slotBorder, colors.actionShape)
            .pointerInput(swipeThreshold) {
                // A horizontal swipe past the threshold selects the side it moved toward.
                var totalDrag = 0f
                // The drag total is reset at each start and summed from every delta, and each
                // change is consumed so it does not reach other pointer handlers. A 20 px drag
                // against a 36 px threshold selects nothing, while a −40 px drag selects the first
                // option.
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onDragEnd = {
                        if (abs(totalDrag) >= swipeThreshold) {
                            // A positive total means a rightward swipe, which selects the second
                            // option; this fires even when that side is already selected.
                            currentOnSelected(totalDrag > 0f)
                        }
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        totalDrag += dragAmount
                        change.consume()
                    }
                )
            }
            .padding(2.dp)
    ) {
        // The 2 dp padding leaves 124 dp of the 128 dp width, so each half is 62 dp.
        val itemWidth = maxWidth / 2
        // The offset animates between 0 and one half-width, sliding the thumb under the selected
        // half.
        val thumbOffset by animateDpAsState(if (selectedSecond) itemWidth else 0.dp)

        // The thumb is drawn before the Row so the labels sit on top of it.
        Box(
            Modifier
                .offset(x = thumbOffset)
                .width(itemWidth)
                .fillMaxHeight()
                .background(colors.active, colors.actionShape)
                .border(0.8.dp, BlueUi.activeBorder, colors.actionShape)
        )
        Row(Modifier.fillMaxSize().selectableGroup(), Arrangement.Start, Alignment.Top) {
            // The order puts false (first) on the left, matching the thumb's zero offset.
            listOf(false, true).forEach { value ->
                val interactionSource = remember { MutableInteractionSource() }
                // With no indication there is no ripple, so the sliding thumb is the only visual
                // feedback on a tap.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = selectedSecond == value,
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.RadioButton,
                            onClick = { onSelected(value) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The label is bold only when its half is selected and the toggle is not
                    // compact. It stays on one line and is ellipsized to fit its half.
                    Text(
                        text = if (value) second else first,
                        color = if (selectedSecond == value) colors.onActive else colors.muted,
                        fontSize = BlueUiDimensions.secondaryText,
                        fontWeight = if (compact || selectedSecond != value) FontWeight.Normal else FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
