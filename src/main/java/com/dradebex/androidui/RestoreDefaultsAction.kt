/*
 * Restores defaults. Outside Horizon OS it first turns off fixed landscape in storage and through
 * the callback, and bumps the orientation generation; in every case it then reports the restore
 * action.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class RestoreDefaultsAction(private val isHorizonOs: Boolean, private val settingsStore: UiSettingsStore, private val onFixedLandscapeChanged: (Boolean) -> Unit, private val onAction: (String) -> Unit, private val orientationResetGeneration: MutableState<Int>) : (String) -> Unit {
    override fun invoke(label: String) {
        if (!isHorizonOs) {
            settingsStore.putBoolean("blue.ui.fixed_landscape", false)
            onFixedLandscapeChanged(false)
            // Changing this state value lets anything that reads it see that the orientation was
            // reset.
            orientationResetGeneration.value = orientationResetGeneration.value + 1
        }
        onAction("恢复默认")
    }
}
