/*
 * Zero-argument action that clears the shared selection by setting the state to null.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.OscTargetResult

private class ClearSelectionAction(
    private val selected: MutableState<OscTargetResult?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = null
    }
}
