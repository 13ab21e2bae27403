/*
 * Callback that hides the shutdown confirmation by clearing its shared visibility state.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class DismissShutdownConfirmation(
    private val showShutdownConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showShutdownConfirmation.value = false
    }
}
