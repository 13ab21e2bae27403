/*
 * Each call returns a new MutableState starting at false, so callers never share one.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object TapExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
