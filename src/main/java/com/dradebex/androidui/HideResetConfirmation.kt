/*
 * Closes the reset confirmation by setting its shared Compose flag to false.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class HideResetConfirmation(
    private val showResetConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirmation.value = false
    }
}
