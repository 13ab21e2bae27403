/*
 * Applies the stored HMD settings to the render surface's context at start, then starts recenter
 * observation only when the experiment flag is set.
 */
package com.dradebex.androidui

import android.view.SurfaceView

internal suspend fun applyHmdSettingsOnStart(renderSurface: SurfaceView, settingsStore: UiSettingsStore) {
    val context = renderSurface.context
    MainActivity.applyHmdSettings(context)
    // The flag defaults to false, so observation stays off unless explicitly stored.
    if (settingsStore.getBoolean("capture.hmd.recenter_experiment", false)) {
        HmdRecenterOscLog.observe(context, true, MainActivity.hmdSnapshot())
    }
}
