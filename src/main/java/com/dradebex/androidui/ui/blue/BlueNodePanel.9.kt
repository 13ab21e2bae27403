package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun NodePairCell(label: Int, value: String, modifier: Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Weights 0.85 and 1.15 split the row 42.5% label to 57.5% value, so the value gets the
        // wider column.
        BlueFieldLabel(stringResource(label), Modifier.weight(0.85f).padding(end = 4.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1.15f),
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
            textAlign = TextAlign.End,
            lineHeight = BlueUiDimensions.bodyLine
        )
    }
}

@Composable
private fun NodeValue(label: Int, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = BlueUiDimensions.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the label is weighted, so the value Text is measured first at its own width and the
        // label fills what is left.
        BlueFieldLabel(stringResource(label), Modifier.weight(1f).padding(end = 8.dp))
        // Long values stop at two lines with an ellipsis.
        Text(
            text = value,
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
    // Every value row draws its own divider, so stacked rows need no separators from callers.
    BlueFormDivider()
}


// State accessors used by the node list.
internal fun blueNodeListSetInt4(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun blueNodeListSetInt7(state: MutableState<Int?>, value: Int?) { state.value = value }

internal fun blueNodeListSetInt13(state: MutableState<Int?>, value: Int?) { state.value = value }

internal fun blueNodeListSetIntArray21(state: MutableState<IntArray>, value: IntArray) { state.value = value }

private fun blueNodeListReadIntList24(state: State<List<Int>>): List<Int> = state.value

private fun blueNodeListReadBoolean25(state: State<Boolean>): Boolean = state.value

private fun blueNodeListReadInt26(state: State<Int?>): Int? = state.value
