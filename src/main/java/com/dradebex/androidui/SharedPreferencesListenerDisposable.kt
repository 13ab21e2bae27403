/*
 * Returned from a DisposableEffect to unregister the given listener from the given preferences
 * when the effect is disposed.
 */
package com.dradebex.androidui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class SharedPreferencesListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
