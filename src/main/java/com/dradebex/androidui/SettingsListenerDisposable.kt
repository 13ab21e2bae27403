/*
 * Compose disposal result that unregisters a SharedPreferences change listener from the settings
 * store when its effect leaves composition.
 */
package com.dradebex.androidui

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class SettingsListenerDisposable(
    private val settings: UiSettingsStore,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        settings.unregisterListener(listener)
    }
}
