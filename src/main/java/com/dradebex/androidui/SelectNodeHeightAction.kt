/*
 * Selects this parameter's index as the node height and turns off the height-field flag, so only
 * that node's height editor shows as editing.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class SelectNodeHeightAction(
    private val parameter: SkeletonParameterSpec,
    private val selectedNodeHeight: MutableState<Int?>,
    private val selectedHeightField: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedNodeHeight.value = parameter.index
        selectedHeightField.value = false
    }
}
