/*
 * Leaves the node height unselected and turns on the height-field flag, which makes the skeleton
 * panel's height editor the active one.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class SelectHeightFieldAction(
    private val selectedParameter: MutableState<Int>,
    private val selectedNodeHeight: MutableState<Int?>,
    private val selectedHeightField: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedNodeHeight.value = null
        selectedHeightField.value = true
    }
}
