package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.SensorNodeUi
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
private fun RowScope.NodeListCell(
    text: String,
    weight: Float,
    color: Color,
    center: Boolean
) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        color = color,
        fontSize = BlueUiDimensions.secondaryText,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun BatteryIndicator(percent: Int, color: Color) {
    Canvas(
        modifier = Modifier.size(width = 18.dp, height = 10.dp)
    ) {
        val stroke = 1.dp.toPx()
        val bodyWidth = size.width * 0.82f
        val bodyHeight = size.height - stroke
        // Outline is inset by half the stroke so the line stays inside the canvas.
        drawRoundRect(
            color = color,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(bodyWidth - stroke, bodyHeight),
            cornerRadius = CornerRadius(stroke),
            style = Stroke(width = stroke)
        )
        // The terminal nub takes the remaining 18% of the width and is centred vertically (0.32 +
        // 0.36 + 0.32).
        drawRect(
            color = color,
            topLeft = Offset(bodyWidth, size.height * 0.32f),
            size = Size(size.width - bodyWidth, size.height * 0.36f)
        )
        // Fill width leaves the stroke plus a gap on both sides. It is clamped so a tiny canvas
        // never gives a negative width.
        val filled = (bodyWidth - stroke * 3f).coerceAtLeast(0f)
        // Clamping keeps out-of-range input from drawing past the body.
        val fullWidth = filled * (percent.coerceIn(0, 100) / 100f)
        // At 0 percent no zero-width rect is drawn.
        if (fullWidth > 0f) {
            drawRect(
                color = color,
                topLeft = Offset(stroke * 1.5f, stroke * 2f),
                size = Size(fullWidth, (size.height - stroke * 4f).coerceAtLeast(0f))
            )
        }
    }
}

// Maps battery voltage linearly from 3.32 V .. 4.10 V to 0 .. 100 percent.
internal fun batteryPercent(node: SensorNodeUi): Int {
    // 0.78 is the span 4.10 − 3.32, so 3.71 V gives about 50. toInt truncates before clamping, so
    // voltages outside the span end at 0 or 100.
    return (((node.batteryVoltage - 3.32f) / 0.78f) * 100f)
        .toInt()
        .coerceIn(0, 100)
}
