/*
 * Makes this parameter the selected one and clears both the node-height selection and the
 * height-field flag, so only its parameter row counts as editing.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class SelectParameterAction(
    private val parameter: SkeletonParameterSpec,
    private val selectedParameter: MutableState<Int>,
    private val selectedNodeHeight: MutableState<Int?>,
    private val selectedHeightField: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedParameter.value = parameter.index
        selectedNodeHeight.value = null
        selectedHeightField.value = false
    }
}
