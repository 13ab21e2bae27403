/*
 * On a recenter toggle, applies HMD settings first. It then logs an observation with the current
 * HMD snapshot only when the capture.hmd.recenter_experiment setting is on.
 */
package com.dradebex.androidui

import android.content.Context

internal class HmdRecenterToggleListener(
    private val context: Context,
    private val settings: UiSettingsStore
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MainActivity.applyHmdSettings(context)
        if (settings.getBoolean("capture.hmd.recenter_experiment", false)) {
            HmdRecenterOscLog.observe(context, true, MainActivity.hmdSnapshot())
        }
    }
}
