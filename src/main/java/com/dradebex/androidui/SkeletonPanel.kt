/*
 * Edits the skeleton parameters on one Compose screen. The values are read once from the settings
 * store into a state list. Each recomposition then derives the node heights, the unscaled body
 * height and a SkeletonDiagramDisplay from those values and the selection state. That display is
 * drawn in the upper 45 % of the column. When the diagram is external, it is sent to
 * onDiagramDisplayChanged instead and withdrawn with null when the panel leaves.
 * SkeletonPanelContent, SkeletonParameterList and ConfirmResetAction receive the selection and
 * reset states themselves, so a change made in any of them redraws the diagram.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * The SKELETON panel: the diagram (here, or reported through onDiagramDisplayChanged when an
 * external diagram is shown), the height scale, the other parameters and the import section.
 */
@Composable
internal fun SkeletonPanel(
    onAction: (String) -> Unit,
    onClose: () -> Unit,
    title: String,
    modifier: Modifier,
    externalSkeletonDiagram: Boolean,
    diagramTransform: SkeletonDiagramTransform,
    onDiagramDisplayChanged: (SkeletonDiagramDisplay?) -> Unit,
) {
    val context = LocalContext.current
    val settingsStore = LocalUiSettingsStore.current
    val focusManager = LocalFocusManager.current
    // The values are loaded once while the panel stays composed; as a state list, every edit
    // through it recomposes the panel.
    val skeletonValues = remember { SkeletonParameters.load(settingsStore).toMutableStateList() }
    // Starts on the total-height parameter until a row selects another index.
    val selectedParameter = remember { mutableStateOf(SkeletonParameters.TotalHeight.index) }
    val selectedNodeHeight = remember { mutableStateOf<Int?>(null) }
    // While true, the diagram shows the total-height entry whatever selectedParameter holds (see
    // index below).
    val selectedHeightField = remember { mutableStateOf(false) }
    // A counter read by SkeletonPanelContent and handed, as the state itself, to
    // SkeletonParameterList and ConfirmResetAction.
    val resetGeneration = remember { mutableStateOf(0) }
    val showResetConfirmation = remember { mutableStateOf(false) }
    // Recomputed from the current values on every recomposition, as a map from node to (label,
    // height in metres), so the diagram follows each edit.
    val nodeHeights = SkeletonParameters.nodeHeights(skeletonValues)
    // The original body height is the eye height of the unscaled skeleton over the eye ratio.
    val originalHeightCm = nodeHeights.getValue(1).second * 100.0 * SkeletonParameters.EYE_TO_HEIGHT_RATIO
    val index = if (selectedHeightField.value) SkeletonParameters.TotalHeight.index else selectedParameter.value
    // Null unless a node is selected and the map has it; metres become centimetres, e.g. 0.92 m
    // shows as 92.0.
    val nodeHeight = selectedNodeHeight.value?.let { node ->
        nodeHeights[node]?.let { (label, heightMetres) ->
            Triple(node, stringResource(R.string.blue_skeleton_original_node, blueLocalizedText(label)), heightMetres * 100.0)
        }
    }
    // The scaled height is the unscaled height times the first stored value, e.g. 170 cm × 1.05
    // gives 178.5 cm.
    val display = SkeletonDiagramDisplay(index, skeletonValues[index], originalHeightCm * skeletonValues[0], nodeHeight)
    if (externalSkeletonDiagram) {
        // Keyed on the display, so it re-reports whenever the new display does not equal the
        // previous one.
        LaunchedEffect(display) { onDiagramDisplayChanged(display) }
        // When the panel leaves composition, or the callback changes, null tells the owner to drop
        // the external diagram.
        DisposableEffect(onDiagramDisplayChanged) { onDispose { onDiagramDisplayChanged(null) } }
    }
    Column(modifier) {
        if (!externalSkeletonDiagram) {
            SkeletonDiagram(
                display.index, display.value, display.scaledHeight, display.nodeHeight, title, onClose,
                Modifier.fillMaxWidth().weight(0.45f), diagramTransform,
            )
        } else {
            // The external diagram has no header, so the panel keeps its title and close button.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    Modifier.weight(1f),
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.fieldLabel,
                    fontWeight = FontWeight.Bold,
                )
                TextButton(onClick = onClose, Modifier.size(BlueUiDimensions.iconButton), contentPadding = PaddingValues(0.dp)) {
                    Text("×", color = BlueUi.colors.text)
                }
            }
        }
        // Only this lower part scrolls; the diagram or header above keeps its place.
        Column(
            Modifier.fillMaxWidth().weight(0.55f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
        ) {
            // modifiedSkeletonHeight is true as soon as any parameter differs from its default.
            SkeletonPanelContent(
                skeletonValues = skeletonValues,
                unityHeightCm = null,
                originalBodyHeightCm = originalHeightCm.toFloat(),
                modifiedSkeletonHeight = SkeletonParameters.all.any { skeletonValues[it.index] != it.defaultValue },
                settingsStore = settingsStore,
                onAction = onAction,
                selectedParameterState = selectedParameter,
                selectedNodeHeightState = selectedNodeHeight,
                selectedHeightFieldState = selectedHeightField,
                resetGeneration = resetGeneration.value,
            )
            BlueGroup(
                blueLocalizedText("骨架参数"),
                {
                    TextButton(onClick = ShowResetConfirmationAction(showResetConfirmation)) {
                        Text(blueLocalizedText("重置骨架参数"), style = skeletonControlTextStyle())
                    }
                },
            ) {
                // drop(1) leaves the first parameter out of this list. The call returns a
                // composable that is invoked here at once.
                SkeletonParameterList(
                    SkeletonParameters.all.drop(1).map { it.index }, resetGeneration, skeletonValues, selectedParameter,
                    selectedNodeHeight, selectedHeightField, nodeHeights, onAction, context,
                ).invoke()
            }
            BlueGroup(blueLocalizedText("骨架信息与导入")) {
                SkeletonImportSection(onAction).invoke()
            }
        }
    }
    // The dismiss request and the cancel button both only hide the dialog. Only the confirm button
    // passes the values, store, focus manager and reset counter on.
    if (showResetConfirmation.value) {
        CompactDialog(
            onDismissRequest = HideResetConfirmation(showResetConfirmation),
            title = { Text(blueLocalizedText("重置骨架参数？")) },
            text = { Text(blueLocalizedText("将身高缩放比例及所有骨架参数恢复为默认值，覆盖当前自定义设置。是否继续？")) },
            confirmButton = {
                TextButton(
                    onClick = ConfirmResetAction(
                        showResetConfirmation, focusManager, skeletonValues, onAction, settingsStore, resetGeneration,
                    ),
                ) { Text(blueLocalizedText("确认重置")) }
            },
            dismissButton = {
                TextButton(onClick = HideResetConfirmation(showResetConfirmation)) { Text(blueLocalizedText("取消")) }
            },
        )
    }
}
