/*
 * Draws one SkeletonParameterRow for each entry in indices. Each row reads its current value from
 * skeletonValues and gets selection, node-height selection and value-change actions built from
 * shared state. Selecting a parameter and selecting a node height share that state, so a parameter
 * row counts as selected only while no node height is selected. The whole block is keyed on
 * resetGeneration, so bumping that counter throws away the remembered actions and rebuilds every
 * row.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource

internal class SkeletonParameterList(
    private val indices: List<Int>,
    private val resetGeneration: MutableState<Int>,
    private val skeletonValues: SnapshotStateList<Float>,
    private val selectedParameter: MutableState<Int>,
    private val selectedNodeHeight: MutableState<Int?>,
    private val selectedHeightField: MutableState<Boolean>,
    private val originalNodeHeights: Map<Int, Pair<String, Double>>,
    private val onAction: (String) -> Unit,
    private val context: Context,
) {
    @Composable
    fun invoke() {
        val settingsStore = LocalUiSettingsStore.current
        key(resetGeneration.value) {
            indices.forEach { index ->
                val spec = SkeletonParameters.all[index]
                val value = skeletonValues[spec.index]
                // Example: with selectedParameter at 3 and selectedNodeHeight null, only the row
                // whose spec.index is 3 is highlighted, while any non-null node height deselects
                // every parameter row.
                val selected = selectedNodeHeight.value == null && selectedParameter.value == spec.index
                val onSelect =
                    remember(selectedParameter, spec, selectedNodeHeight, selectedHeightField) {
                        SelectParameterAction(spec, selectedParameter, selectedNodeHeight, selectedHeightField)
                    }
                // This is null when the map has no entry for this spec; otherwise it joins the
                // localized node label and the formatted height through string resources.
                val originalHeight = originalNodeHeights[spec.index]?.let { (labelKey, heightMetres) ->
                    stringResource(
                        R.string.blue_skeleton_node_value,
                        stringResource(R.string.blue_skeleton_original_node, blueLocalizedText(labelKey)),
                        formatSkeletonHeight(context, heightMetres),
                    )
                }
                val heightSelected = selectedNodeHeight.value == spec.index
                val onNodeHeightSelect =
                    remember(selectedNodeHeight, spec, selectedHeightField) {
                        SelectNodeHeightAction(spec, selectedNodeHeight, selectedHeightField)
                    }
                val onValueChange =
                    remember(skeletonValues, spec, onAction, settingsStore) {
                        ParameterValueChangeAction(skeletonValues, spec, onAction, settingsStore)
                    }
                SkeletonParameterRow(spec, value, selected, onSelect, originalHeight, heightSelected, onNodeHeightSelect, onValueChange)
            }
        }
    }
}
