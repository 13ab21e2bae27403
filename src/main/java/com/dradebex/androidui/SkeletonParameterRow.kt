/*
 * Lays out one skeleton parameter as a header row, an optional node-height line and a control row.
 * It keeps no state of its own: every change leaves through onEdit, onNodeHeightSelect or
 * onValueChanged and comes back as a new value. The step buttons and the slider edit the same
 * value.
 */
package com.dradebex.androidui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUi

/**
 * One skeleton parameter: label and value, the original node height when the parameter has one,
 * and the fine slider between single and tenfold step buttons.
 */
@Composable
internal fun SkeletonParameterRow(
    parameter: SkeletonParameterSpec,
    value: Float,
    isEditing: Boolean,
    onEdit: () -> Unit,
    originalNodeHeight: String? = null,
    nodeHeightSelected: Boolean = false,
    onNodeHeightSelect: () -> Unit = SkeletonParameterRowNoOp,
    onValueChanged: (Float) -> Unit,
) {
    // Localised once and used both for the header and as the slider's label.
    val label = blueLocalizedText(parameter.label)
    val style = skeletonControlTextStyle()
    // Each step button selects the row and sends the value moved by its steps, snapped and clamped.
    val step = { steps: Int ->
        onEdit()
        val next = parameter.snapToStep(value + steps * parameter.step)
        if (next != value) onValueChanged(next)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onEdit), verticalAlignment = Alignment.CenterVertically) {
            // The label keeps the style's own colour while the row is being edited and turns to
            // the plain text colour otherwise.
            Text(label, Modifier.weight(1f), style = style.copy(color = if (isEditing) style.color else BlueUi.colors.text))
            Text(parameter.format(value), style = style.copy(color = BlueUi.colors.text, fontFamily = FontFamily.Monospace))
        }
        // Shown only when the caller passes a node height; tapping it selects that node, and the
        // selection tints it with the node colour.
        if (originalNodeHeight != null) {
            Text(
                originalNodeHeight,
                Modifier.clickable(onClick = onNodeHeightSelect),
                style = style.copy(color = if (nodeHeightSelected) skeletonNodeColor() else BlueUi.colors.muted),
            )
        }
        // With a step of 0.5 and a value of 10.0, the outer minus button asks for 10.0 − 10 × 0.5
        // = 5.0 before snapping; nothing is sent if snapping returns the current value.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Minus buttons are enabled only above the minimum and plus buttons only below the
            // maximum. The first flag marks increase and the second marks the tenfold step.
            SkeletonStepButton(false, true, "减少十个步进", value > parameter.minimum) { step(-10) }
            SkeletonStepButton(false, false, "减少一个步进", value > parameter.minimum) { step(-1) }
            // The slider takes all width left between the two button pairs.
            SkeletonFineSlider(parameter, value, isEditing, label, onEdit, onValueChanged, Modifier.weight(1f))
            SkeletonStepButton(true, false, "增加一个步进", value < parameter.maximum) { step(1) }
            SkeletonStepButton(true, true, "增加十个步进", value < parameter.maximum) { step(10) }
        }
    }
}
