/*
 * Opens the scale reset confirmation by setting its shared Compose flag to true.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ShowScaleResetConfirmation(
    private val showScaleResetConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showScaleResetConfirmation.value = true
    }
}
