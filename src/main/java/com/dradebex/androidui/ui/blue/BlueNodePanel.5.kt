package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.MagneticLevel
import com.dradebex.androidui.R
import com.dradebex.androidui.SensorNodeUi

@Composable
private fun NodeListRow(
    id: Int,
    node: SensorNodeUi?,
    magnetic: String,
    magneticLevel: MagneticLevel?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val muted = if (node == null) BlueUi.colors.muted else BlueUi.colors.text
    val industrial = LocalBlueTheme.current.skin == BlueSkin.INDUSTRIAL
    // A null level means no reading, so the value is shown muted. Each skin has its own shade per
    // level.
    val magneticColor = when (magneticLevel) {
        MagneticLevel.NORMAL -> if (industrial) Color(0xFF08713A) else Color(0xFF37C981)
        MagneticLevel.WARNING -> if (industrial) Color(0xFF805000) else Color(0xFFFFC857)
        MagneticLevel.DANGER -> if (industrial) Color(0xFFB42318) else Color(0xFFFF6670)
        null -> BlueUi.colors.muted
    }
    // A null node or a non-finite voltage (NaN, infinity) gives null, so batteryPercent only ever
    // sees finite values and the cell shows a dash.
    val battery = node?.takeIf { it.batteryVoltage.isFinite() }?.let { batteryPercent(it) }
    // Non-finite values are dropped before toInt, so NaN cannot become a false 0%. toInt
    // truncates, then the result is clamped: 99.9 → 99, 130 → 100, -5 → 0.
    val quality = node?.quality?.takeIf { it.isFinite() }?.toInt()?.coerceIn(0, 100)

    // Clip comes before clickable so the press ripple stays inside controlShape. The selected
    // state goes to semantics because on screen it is shown only by colour.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .heightIn(min = 28.dp)
            .clip(BlueUi.colors.controlShape)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        shape = BlueUi.colors.controlShape,
        color = if (selected) BlueUi.colors.accent.copy(alpha = 0.12f) else Color.Transparent,
        border = BorderStroke(0.8.dp, if (selected) BlueUi.colors.accent else Color.Transparent),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weights add up to 6.65, so the name column takes about 35% of the row width.
            NodeListCell(nodeName(id), 2.3f, muted, emphasized = false)
            NodeListCell(id.toString(), 0.55f, muted, true)
            Box(Modifier.weight(1.45f), contentAlignment = Alignment.Center) {
                if (battery != null) {
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Invisible placeholder that reserves the width of the widest value
                        Row(
                            Modifier
                                .alpha(0f)
                                .clearAndSetSemantics { },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // These widths must stay in step with the visible row below, which
                            // uses the same 3 dp gap, or the two stacked rows stop lining up at
                            // the start.
                            Spacer(Modifier.width(18.dp + 3.dp))
                            // A three-digit sample keeps the column width fixed as the percent
                            // moves from 5 to 100.
                            Text(
                                text = stringResource(R.string.blue_node_value_percent, 888),
                                fontSize = BlueUiDimensions.secondaryText,
                                maxLines = 1,
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BatteryIndicator(percent = battery, color = BlueUi.colors.online)
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = stringResource(R.string.blue_node_value_percent, battery),
                                color = muted,
                                fontSize = BlueUiDimensions.secondaryText,
                                maxLines = 1,
                            )
                        }
                    }
                } else {
                    Text("—", color = muted, fontSize = BlueUiDimensions.secondaryText)
                }
            }
            NodeListCell(quality?.let { stringResource(R.string.blue_node_value_percent, it) } ?: "—", 1.05f, muted, true)
            NodeListCell(magnetic, 1.3f, magneticColor, true)
        }
    }
}
