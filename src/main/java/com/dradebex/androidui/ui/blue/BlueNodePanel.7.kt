package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.R
import com.dradebex.androidui.SensorNodeUi
import java.util.Locale

/**
 * 节点详情内联展示。
 */
@Composable
private fun NodeInlineDetail(
    selected: Int,
    node: SensorNodeUi?,
    onShutdownRequested: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        val header = stringResource(R.string.blue_node_identifier, nodeName(selected), selected)
        BlueGroup(
            title = header,
            action = {
                if (node != null) {
                    // The click lambda is kept across recompositions and rebuilt only when the
                    // callback or the selected index changes.
                    val onClick = remember(onShutdownRequested, selected) { { onShutdownRequested(selected) } }
                    OutlinedButton(
                        onClick = onClick,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .height(BlueUiDimensions.formActionHeight),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text(
                            stringResource(R.string.blue_node_shutdown),
                            color = BlueUi.colors.danger,
                            fontSize = BlueUiDimensions.secondaryText,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            },
            {
                Row(
                    modifier = Modifier.padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BlueFieldLabel(stringResource(R.string.blue_node_status))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(if (node == null) R.string.blue_node_offline else R.string.blue_node_online),
                        color = BlueUi.colors.text,
                        fontSize = BlueUiDimensions.secondaryText,
                    )
                }
            },
        ) {
            // The space flag in "% .Nf" pads non-negative values with a leading space so signs
            // line up in columns: 1.5 at 2 digits gives " 1.50" and -1.5 gives "-1.50". Values are
            // joined with three spaces.
            fun fmt(v: FloatArray, digits: Int): String =
                v.joinToString("   ") { value ->
                    val format = "% ." + digits + "f"
                    // Locale.US keeps the decimal separator a dot whatever the device locale.
                    String.format(Locale.US, format, value)
                }

            // A null node means offline. The hint replaces the readings, and the shutdown action
            // above is hidden too.
            if (node == null) {
                Text(
                    stringResource(R.string.blue_node_offline_hint),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.body,
                    lineHeight = BlueUiDimensions.bodyLine,
                )
            } else {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    nodeBoxContent(node)
                }
                // The norm uses 2 digits and the scale 3, so a scale of 1 renders as "ratio[
                // 1.000]".
                NodeValue(R.string.blue_node_magnetic, fmt(floatArrayOf(node.magneticNorm), 2) + "  ratio[${fmt(floatArrayOf(node.magneticScale), 3)}]")
                NodeValue(R.string.blue_node_acceleration, fmt(node.acceleration, 3))
                NodeValue(R.string.blue_node_gyroscope, fmt(node.gyroscope, 2))
            }
        }
    }
}
