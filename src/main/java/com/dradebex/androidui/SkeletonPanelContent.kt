package com.dradebex.androidui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUiDimensions

@Composable
private fun SkeletonPanel(
    skeletonValues: SnapshotStateList<Float>,
    unityHeightCm: Double?,
    originalBodyHeightCm: Float,
    modifiedSkeletonHeight: Boolean,
    onOriginalBodyHeightChanged: (Float) -> Unit,
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit
) {
    val context = LocalContext.current
    // Kept as MutableState objects rather than only delegated vars so the action classes below can
    // write them directly.
    val selectedParameterState = remember { mutableStateOf(SkeletonParameters.TotalHeight.index) }
    var selectedParameter by selectedParameterState
    val selectedNodeHeightState = remember { mutableStateOf<Int?>(null) }
    var selectedNodeHeight by selectedNodeHeightState
    val selectedHeightFieldState = remember { mutableStateOf(false) }
    var selectedHeightField by selectedHeightFieldState
    var resetGeneration by remember { mutableStateOf(0) }
    var showScaleResetConfirmation by remember { mutableStateOf(false) }

    ContentCard(
        title = uiText(R.string.ui_panel_skeleton),
        subtitle = uiText(
            R.string.ui_skeleton_description,
            uiText(
                if (modifiedSkeletonHeight) {
                    R.string.ui_skeleton_state_modified
                } else {
                    R.string.ui_skeleton_state_original
                }
            )
        )
    ) {
        // Without a height from Unity, the panel falls back to the TotalHeight entry of
        // skeletonValues.
        val scaledHeightCm = unityHeightCm ?: skeletonValues[SkeletonParameters.TotalHeight.index].toDouble()
        val originalHeightCm = originalBodyHeightCm.toDouble()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = BlueUiDimensions.cardHorizontalPadding,
                    vertical = BlueUiDimensions.formVerticalPadding,
                ),
        ) {
            androidx.compose.material3.TextButton(
                onClick = { showScaleResetConfirmation = true },
                modifier = Modifier.height(BlueUiDimensions.formActionHeight),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text(uiText(R.string.ui_reset_scale), style = skeletonControlTextStyle())
            }
            // A selected node height takes precedence, so this field is editing only when no node
            // is selected.
            EditableSkeletonHeight(
                heightCm = scaledHeightCm,
                originalHeightCm = originalHeightCm,
                isEditing = selectedNodeHeight == null && selectedHeightField,
                onEdit = SelectHeightFieldAction(
                    selectedParameter = selectedParameterState,
                    selectedNodeHeight = selectedNodeHeightState,
                    selectedHeightField = selectedHeightFieldState,
                ),
                onHeightChanged = NodeHeightEditAction(skeletonValues, settingsStore, onAction),
            )
            ValueRow("骨架原始身高", formatHeight(context, originalBodyHeightCm.toDouble()))
            // Changing resetGeneration discards any state remembered inside this row, so it starts
            // again from skeletonValues.
            key(resetGeneration) {
                val parameter = SkeletonParameters.all[0]
                SkeletonParameterRow(
                    parameter = parameter,
                    value = skeletonValues[0],
                    isEditing = selectedNodeHeight == null &&
                        selectedParameter == 0 &&
                        !selectedHeightField,
                    onEdit = {
                        selectedParameter = 0
                        selectedNodeHeight = null
                        selectedHeightField = false
                    },
                    onValueChanged = { value ->
                        skeletonValues[0] = value
                        if (!MainActivity.applySkeletonSettings(skeletonValues.toList().toFloatArray())) {
                            onAction("骨架参数更新失败，请查看核心日志")
                        }
                    },
                )
            }
        }
    }
}
