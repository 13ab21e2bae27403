package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws two label/value pairs, either as two stacked values or as two weighted cells in a row
// followed by a divider.
@Composable
private fun NodeValuePair(
    firstLabel: Int,
    firstValue: String,
    secondLabel: Int,
    secondValue: String,
    useColumns: Boolean
) {
    if (!useColumns) {
        NodeValue(firstLabel, firstValue)
        NodeValue(secondLabel, secondValue)
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = BlueUiDimensions.rowVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the width left after the 12dp gap evenly, so both cells get the same
        // width whatever their text length.
        NodePairCell(firstLabel, firstValue, Modifier.weight(1f))
        NodePairCell(secondLabel, secondValue, Modifier.weight(1f))
    }
    // Only the row layout draws this divider, because the stacked path returns before reaching it.
    BlueFormDivider()
}
