package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.R

private const val kIdColumn = 0.55f
private const val kNameColumn = 2.3f
private const val kSignalColumn = 1.05f
private const val kBatteryColumn = 1.45f
private const val kMagneticColumn = 1.3f

/**
 * The list position is the node id, so index 0 is the waist.
 */
private val nodeNames = listOf(
    R.string.blue_node_waist,
    R.string.blue_node_left_upper_leg,
    R.string.blue_node_right_upper_leg,
    R.string.blue_node_left_lower_leg,
    R.string.blue_node_right_lower_leg,
    R.string.blue_node_left_foot,
    R.string.blue_node_right_foot,
    R.string.blue_node_chest,
    R.string.blue_node_head,
    R.string.blue_node_left_upper_arm,
    R.string.blue_node_right_upper_arm,
    R.string.blue_node_left_forearm,
    R.string.blue_node_right_forearm,
    R.string.blue_node_left_hand,
    R.string.blue_node_right_hand,
)

// Out-of-range indices are clamped to the first or last node name.
@Composable
private fun nodeName(index: Int): String =
    stringResource(nodeNames[index.coerceIn(0, nodeNames.lastIndex)])

@Composable
fun BlueNodeOverlay(
    id: Int?,
    online: Boolean,
    poseValid: Boolean,
    modifier: Modifier = Modifier,
) {
    val title = if (id == null) {
        stringResource(R.string.blue_node_none)
    } else {
        // nodeName clamps the index but the raw id is still shown, so an id of 20 reads as the
        // right-hand name with 20 beside it.
        stringResource(R.string.blue_node_identifier, nodeName(id), id)
    }
    // Order matters: no selection wins, and offline outranks an invalid pose, so an offline node
    // never reports its pose as unavailable.
    val state = when {
        id == null -> stringResource(R.string.blue_node_no_selection)
        !online -> stringResource(R.string.blue_node_offline)
        !poseValid -> stringResource(R.string.blue_node_pose_unavailable)
        else -> stringResource(R.string.blue_node_online)
    }
    Surface(
        modifier = modifier.widthIn(max = 185.dp),
        shape = BlueUi.colors.controlShape,
        color = Color.Black.copy(alpha = 0.65f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The weight lets the title take the leftover width within the 185dp cap and ellipsize
            // first, while the state keeps its natural width.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 10.sp,
                lineHeight = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The state text is built even without a selection but only shown once an id exists.
            if (id != null) {
                Text(
                    text = state,
                    color = if (online && poseValid) Color(0xFF9BE0B0) else Color.LightGray,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
