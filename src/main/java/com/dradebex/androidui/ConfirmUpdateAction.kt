/*
 * Function object that hides a confirmation by clearing its shared flag, then runs the update
 * callback.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ConfirmUpdateAction(
    private val onUpdate: () -> Unit,
    private val showConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showConfirmation.value = false
        onUpdate()
    }
}
