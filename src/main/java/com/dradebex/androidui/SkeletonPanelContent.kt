/*
 * Draws the skeleton panel as a card holding a reset-scale button, an editable overall height, the
 * original height and the first parameter row, plus a confirmation dialog. Which editor is active
 * comes from three shared MutableStates. The height editor is active when no node height is set
 * and the height-field flag is on. Row 0 is active when no node height is set, parameter 0 is
 * selected and the flag is off. The height editor and the row both send edits through
 * SkeletonSliderChange, using the same values list, settings store and onAction. A locally
 * remembered flag controls the dialog; the show, dismiss and reset actions share that one state
 * object.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.ui.blue.BlueUiDimensions

@Composable
internal fun SkeletonPanelContent(
    skeletonValues: SnapshotStateList<Float>,
    unityHeightCm: Double?,
    originalBodyHeightCm: Float,
    modifiedSkeletonHeight: Boolean,
    settingsStore: UiSettingsStore,
    onAction: (String) -> Unit,
    // Kept as MutableState objects rather than only delegated vars so the action classes below can
    // write them directly; SkeletonPanel shares them with the parameter list and the diagram.
    selectedParameterState: MutableState<Int>,
    selectedNodeHeightState: MutableState<Int?>,
    selectedHeightFieldState: MutableState<Boolean>,
    resetGeneration: Int,
) {
    val context = LocalContext.current
    // The focus manager is read here during composition so the non-composable ResetScaleAction can
    // receive it as a plain value.
    val focusManager = LocalFocusManager.current
    var selectedParameter by selectedParameterState
    var selectedNodeHeight by selectedNodeHeightState
    var selectedHeightField by selectedHeightFieldState
    // This is kept as a state object rather than only a delegated var so the button and dialog
    // action classes can write it; remember keeps it across recompositions of this panel.
    val showScaleResetConfirmationState = remember { mutableStateOf(false) }
    var showScaleResetConfirmation by showScaleResetConfirmationState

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
        // Without a height from Unity, the panel scales the original height by the TotalHeight
        // entry of skeletonValues.
        val scaledHeightCm = unityHeightCm ?: (originalBodyHeightCm * skeletonValues[SkeletonParameters.TotalHeight.index]).toDouble()
        val originalHeightCm = originalBodyHeightCm.toDouble()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = BlueUiDimensions.cardHorizontalPadding,
                    vertical = BlueUiDimensions.formVerticalPadding,
                ),
        ) {
            TextButton(
                onClick = ShowScaleResetConfirmation(showScaleResetConfirmationState),
                modifier = Modifier.height(BlueUiDimensions.formActionHeight),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text(uiText(R.string.ui_reset_scale), style = skeletonControlTextStyle())
            }
            // Editing requires both conditions, because selecting a node height elsewhere clears
            // the flag's effect even if the flag is still true.
            EditableSkeletonHeight(
                heightCm = scaledHeightCm,
                originalHeightCm = originalHeightCm,
                isEditing = selectedNodeHeight == null && selectedHeightField,
                onEdit = SelectHeightFieldAction(
                    selectedParameter = selectedParameterState,
                    selectedNodeHeight = selectedNodeHeightState,
                    selectedHeightField = selectedHeightFieldState,
                ),
                onHeightChanged = SkeletonSliderChange(skeletonValues, settingsStore, onAction),
            )
            // The original height is formatted directly in centimetres and does not depend on
            // skeletonValues.
            ValueRow("骨架原始身高", formatHeight(context, originalBodyHeightCm.toDouble()))
            // When resetGeneration changes, the row under this key is dropped and built again, so
            // any state remembered inside it starts fresh after a reset.
            key(resetGeneration) {
                // The row shows entry 0 of skeletonValues; its inline onEdit sets the same three
                // values SelectParameterAction would set for index 0.
                SkeletonParameterRow(
                    parameter = SkeletonParameters.all[0],
                    value = skeletonValues[0],
                    isEditing = selectedNodeHeight == null &&
                        selectedParameter == 0 &&
                        !selectedHeightField,
                    onEdit = {
                        selectedParameter = 0
                        selectedNodeHeight = null
                        selectedHeightField = false
                    },
                    onValueChanged = SkeletonSliderChange(skeletonValues, settingsStore, onAction),
                )
            }
        }
    }
    // The dialog is composed outside the card and only while the flag is true; both dismissal
    // paths clear the flag through DismissScaleResetAction.
    if (showScaleResetConfirmation) {
        val scale = SkeletonParameters.TotalHeight
        CompactDialog(
            onDismissRequest = DismissScaleResetAction(showScaleResetConfirmationState),
            title = { Text(uiText(R.string.ui_reset_scale)) },
            text = { Text("${blueLocalizedText(scale.label)} ${scale.format(scale.defaultValue)}") },
            confirmButton = {
                TextButton(
                    onClick = ResetScaleAction(
                        focusManager, skeletonValues, settingsStore, onAction, showScaleResetConfirmationState,
                    ),
                ) { Text(blueLocalizedText("确认重置")) }
            },
            dismissButton = {
                TextButton(onClick = DismissScaleResetAction(showScaleResetConfirmationState)) {
                    Text(blueLocalizedText("取消"))
                }
            },
        )
    }
}

/**
 * The height in centimetres is passed as the format argument of the height string resource.
 */
internal fun formatHeight(context: Context, heightCm: Double): String =
    context.getString(R.string.blue_skeleton_height_value, heightCm)

/**
 * Metres are converted to centimetres before formatting; for example, 1.75 becomes 175.0.
 */
internal fun formatSkeletonHeight(context: Context, heightMetres: Double): String =
    formatHeight(context, heightMetres * 100.0)

/**
 * The height-reset button label uses this shared accent style.
 */
@Composable
internal fun skeletonControlTextStyle(): TextStyle =
    TextStyle(color = skeletonAccentColor(), fontSize = BlueUiDimensions.secondaryText, fontWeight = FontWeight.Medium)
