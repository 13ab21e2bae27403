/*
 * Zero-argument action that writes its captured result into the shared selection state, replacing
 * any earlier selection.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState

import com.dradebex.androidui.OscTargetResult

private class SelectResultAction(
    private val result: OscTargetResult,
    private val selected: MutableState<OscTargetResult?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = result
    }
}
