/*
 * Visibility callback that updates the in-memory showHome state and saves the same value under the
 * home-visible settings key.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class BlueTapHomeVisibilityToggle(
    val settings: UiSettingsStore,
    val showHome: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        writeShowHome(showHome, visible)
        settings.putBoolean("ui.tap_assignment.home_visible", visible)
    }
}
