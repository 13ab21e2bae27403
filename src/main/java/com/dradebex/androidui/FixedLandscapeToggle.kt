/*
 * A one-argument callback that writes the chosen fixed-landscape flag into the shared Compose
 * state.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class FixedLandscapeToggle(
    private val fixedLandscapeState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        fixedLandscapeState.value = enabled
    }
}
