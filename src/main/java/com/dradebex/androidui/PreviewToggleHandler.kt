/*
 * Toggles the 3D preview by updating the shared flag, persisting it under render.preview.enabled
 * and logging the change. It then passes the new state and the surface view's current Surface to
 * the activity's preview switch.
 */
package com.dradebex.androidui

import android.view.SurfaceView

import androidx.compose.runtime.MutableState

internal class PreviewToggleHandler(
    private val settingsStore: UiSettingsStore,
    private val renderSurface: SurfaceView,
    private val previewEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        previewEnabled.value = enabled
        settingsStore.putBoolean("render.preview.enabled", enabled)
        AppKeyLog.info(if (enabled) "3D 预览已开启" else "3D 预览已关闭")
        MainActivity.set3DPreviewEnabled(
            enabled,
            renderSurface.holder.surface,
        )
    }
}
