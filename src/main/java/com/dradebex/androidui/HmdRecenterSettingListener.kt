/*
 * Stores a new recenter-enabled value in UI state and then reports the change to
 * HmdRecenterOscLog, so the log gets each call.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HmdRecenterSettingListener(
    private val context: Context,
    private val recenterEnabledState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        recenterEnabledState.value = enabled
        HmdRecenterOscLog.settingChanged(context, enabled)
    }
}
