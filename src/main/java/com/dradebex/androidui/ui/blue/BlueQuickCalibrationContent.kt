/*
 * Lays out the quick calibration controls: the calibration mode selector and the primary calibrate
 * button, in a row or a column. The selector reads and writes the caller's advanced state, so the
 * chosen mode lives outside this composable and stays the same when the layout switches between
 * row and column.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.BlueQuickCalibrationContent(
    compactPortrait: Boolean,
    advanced: MutableState<Boolean>,
    calibrationText: String,
    onCalibrate: () -> Unit,
) {
    // Compact portrait always uses the row; otherwise the row needs at least 232 dp. In the row,
    // the button's weight gives it all the width the mode selector leaves over.
    if (compactPortrait || maxWidth >= 232.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
        ) {
            BlueCalibrationMode(
                advanced = advanced.value,
                onSelected = { advanced.value = it },
            )
            BlueHomeActionButton(
                text = calibrationText,
                modifier = Modifier.weight(1f),
                primary = true,
                onClick = onCalibrate,
            )
        }
    } else {
        // Narrower boxes, e.g. 200 dp outside compact portrait, stack the selector above a
        // full-width button.
        Column(
            verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            BlueCalibrationMode(
                advanced = advanced.value,
                onSelected = { advanced.value = it },
            )
            BlueHomeActionButton(
                text = calibrationText,
                modifier = Modifier.fillMaxWidth(),
                primary = true,
                onClick = onCalibrate,
            )
        }
    }
}
