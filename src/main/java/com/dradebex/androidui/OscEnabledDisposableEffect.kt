/*
 * Registers a settings listener that mirrors the OSC enabled setting into shared UI state, for use
 * as a Compose disposable effect. Changes to other keys are ignored.
 */
package com.dradebex.androidui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class OscEnabledDisposableEffect(
    private val settingsStore: UiSettingsStore,
    private val oscEnabled: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Keeps the OSC toggle in sync when the setting is changed elsewhere.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "output.vrchat_osc.enabled" -> oscEnabled.value =
                    settingsStore.getBoolean(key, true)
            }
        }
        settingsStore.registerListener(listener)
        // The result receives the store and the listener, and Compose calls it when the effect
        // leaves composition.
        return SettingsListenerDisposable(settingsStore, listener)
    }
}
