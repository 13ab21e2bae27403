/*
 * Modal card over a dimmed screen for a running gyro or magnetic calibration. A kind other than
 * "gyro" selects the magnetic title and the reference video. The status text and fixed strings
 * pass through blueLocalizedText. × calls onDismiss, and the phase button calls onFinish; the
 * caller decides what either does.
 */
package com.dradebex.androidui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * Dialog for the sensor calibrations (gyro and magnetic): the core's status text, and for a
 * magnetic calibration the reference video. Closing it does not stop the calibration; the
 * emergency stop appears only while an action calibration phase exists.
 */
@Composable
internal fun CalibrationProgressOverlay(
    kind: String,
    text: String,
    height: HmdCalibrationHeight,
    phase: ActionCalibrationPhase?,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = BlueUi.colors
    // Every kind except exactly "gyro" is treated as magnetic, including unknown kinds.
    val magnetic = kind != "gyro"
    // BoxWithConstraints provides maxHeight, which caps the card's height below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = .50f))
            // Swallow taps so they don't reach the content behind the overlay.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card is at most 440 dp wide and 92% of the available height, so the dimmed backdrop
        // stays visible. Content taller than that scrolls inside the column.
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * .92f),
            shape = colors.shape,
            color = colors.card,
            contentColor = colors.text,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, colors.border)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = blueLocalizedText(if (magnetic) "磁场校准" else "陀螺仪校准"),
                        modifier = Modifier.weight(1f),
                        fontSize = BlueUiDimensions.pageTitle,
                        fontWeight = FontWeight.Bold
                    )
                    TextButton(onClick = onDismiss) {
                        Text("×", color = colors.muted, fontSize = 20.sp)
                    }
                }
                // The 16:9 frame reserves the video area before the view has any content.
                if (magnetic) {
                    // The video follows the service's playback window by itself.
                    AndroidView(
                        factory = CalibrationProgressOverlayVideoFactory,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(colors.controlShape)
                    )
                }
                Text(blueLocalizedText(text), fontSize = 13.sp, lineHeight = 19.sp)
                Text(
                    blueLocalizedText("关闭此提示窗不会中断校准。"),
                    color = colors.muted,
                    fontSize = BlueUiDimensions.caption
                )
                if (phase != null) {
                    // Full width so the emergency action stands apart from the status text above
                    // it.
                    OutlinedButton(onClick = onFinish, modifier = Modifier.fillMaxWidth()) {
                        ActionPhaseLabel(phase)
                    }
                }
            }
        }
    }
}
