package com.dradebex.androidui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class SettingsListenerDisposable(
    private val settingsStore: UiSettingsStore,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Removes the same listener instance once the disposable effect leaves composition.
     */
    override fun dispose() {
        settingsStore.unregisterListener(listener)
    }
}
