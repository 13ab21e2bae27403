/*
 * Copies the port field's focus into shared state, which HmdPortInputDecoration reads to style the
 * field while it is focused.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class HmdPortFocusListener(
    private val portFocusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        portFocusedState.value = focusState.isFocused
    }
}
