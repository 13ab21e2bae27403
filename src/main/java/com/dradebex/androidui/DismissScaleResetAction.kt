/*
 * Cancels the scale reset prompt by clearing its visibility flag and nothing more.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class DismissScaleResetAction(private val showScaleResetConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showScaleResetConfirmation.value = false }
}
