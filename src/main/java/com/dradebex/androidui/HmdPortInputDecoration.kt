/*
 * Wraps the port field's inner content in BlueInputDecoration and passes it the current focus and
 * invalid flags. Because both values are read during composition, a change to either state
 * recomposes the decoration.
 */
package com.dradebex.androidui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dradebex.androidui.ui.blue.BlueInputDecoration

internal class HmdPortInputDecoration(
    private val portFocusedState: MutableState<Boolean>,
    private val invalidPortState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        BlueInputDecoration(
            portFocusedState.value,
            inner,
            invalidPortState.value
        )
    }
}
