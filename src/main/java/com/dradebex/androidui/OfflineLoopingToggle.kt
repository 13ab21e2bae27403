/*
 * Applies a looping choice for offline playback in three places: the Compose state, the persisted
 * setting and the core.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class OfflineLoopingToggle(
    private val settingsStore: UiSettingsStore,
    private val offlineLoopingState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(looping: Boolean) {
        offlineLoopingState.value = looping
        settingsStore.putBoolean("offline.playback.looping", looping)
        MainActivity.setOfflineLooping(looping)
    }
}
