/*
 * A callback that makes the given page the current settings page in shared state.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class SettingsPageSelect(
    private val settingsPageState: MutableState<SettingsPage>
) : (SettingsPage) -> Unit {
    override fun invoke(page: SettingsPage) {
        settingsPageState.value = page
    }
}
