/*
 * Function object that shows a confirmation by setting the shared flag to true.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class ShowConfirmationAction(
    private val showConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showConfirmation.value = true
    }
}
