/*
 * Binds the settings store and render surface into a no-argument callback that applies sensor
 * settings.
 */
package com.dradebex.androidui

import android.view.SurfaceView

internal class ApplySensorSettings(
    private val settingsStore: UiSettingsStore,
    private val renderSurface: SurfaceView
) : () -> Unit {
    override fun invoke() = applySensorSettings(settingsStore, renderSurface)
}
