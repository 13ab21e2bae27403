/*
 * Opens the reset prompt by setting its flag, which ConfirmResetAction clears again.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ShowResetConfirmationAction(private val showResetConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showResetConfirmation.value = true }
}
