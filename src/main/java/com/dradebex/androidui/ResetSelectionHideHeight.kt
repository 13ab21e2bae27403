/*
 * Clears the selection by setting the parameter index to 0 and the node height to null, and
 * deselects the height field.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ResetSelectionHideHeight(
    private val selectedParameter: MutableState<Int>,
    private val selectedNodeHeight: MutableState<Int?>,
    private val selectedHeightField: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // 重置选择并取消身高字段
        selectedParameter.value = 0
        selectedNodeHeight.value = null
        // This is the only step that differs from ResetSelectionShowHeight, which writes true
        // here.
        selectedHeightField.value = false
    }
}
