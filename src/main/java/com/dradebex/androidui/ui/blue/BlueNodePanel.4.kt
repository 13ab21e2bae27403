package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.R

// Header row of the node list, one muted cell per column.
@Composable
private fun NodeListHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name cell is the only header cell not centered. The numeric arguments across the
        // five cells add up to 6.65, of which the name cell takes 2.3.
        NodeListCell(stringResource(R.string.blue_node_column_name), 2.3f, BlueUi.colors.muted, center = false)
        // This header is a plain literal, while the other column titles come from string
        // resources.
        NodeListCell("ID", 0.55f, BlueUi.colors.muted, center = true)
        NodeListCell(
            stringResource(R.string.blue_node_column_battery),
            1.45f,
            BlueUi.colors.muted,
            center = true,
        )
        NodeListCell(
            stringResource(R.string.blue_node_column_signal),
            1.05f,
            BlueUi.colors.muted,
            center = true,
        )
        NodeListCell(
            stringResource(R.string.blue_node_column_magnetic),
            1.3f,
            BlueUi.colors.muted,
            center = true,
        )
    }
}
