/*
 * Does the same reset as ResetSelectionHideHeight, except that the height field ends up selected.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ResetSelectionShowHeight(
    private val selectedParameter: MutableState<Int>,
    private val selectedNodeHeight: MutableState<Int?>,
    private val selectedHeightField: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // 重置选择并选中身高字段
        selectedParameter.value = 0
        selectedNodeHeight.value = null
        // After this call the height field is selected, with parameter 0 and no node height.
        selectedHeightField.value = true
    }
}
