/*
 * Function object that hides a confirmation by setting the shared flag to false, without running
 * any action.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class DismissConfirmationAction(
    private val showConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showConfirmation.value = false
    }
}
