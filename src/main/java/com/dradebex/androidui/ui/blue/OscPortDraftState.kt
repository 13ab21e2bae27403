/*
 * Each call returns a separate MutableState that starts as an empty string.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object OscPortDraftState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
