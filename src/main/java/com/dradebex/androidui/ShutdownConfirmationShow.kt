/*
 * Callback that sets the flag requesting the shutdown confirmation to be shown.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ShutdownConfirmationShow(
    private val showShutdownConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showShutdownConfirmation.value = true
    }
}
