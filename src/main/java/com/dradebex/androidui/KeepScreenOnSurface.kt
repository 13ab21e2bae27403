/*
 * Sets keepScreenOn on a SurfaceView from the preview flag, so turning preview off also clears it.
 */
package com.dradebex.androidui

import android.view.SurfaceView

internal class KeepScreenOnSurface(
    private val previewEnabled: Boolean,
) : (SurfaceView) -> Unit {
    override fun invoke(view: SurfaceView) {
        // 预览开启时保持屏幕常亮
        view.keepScreenOn = previewEnabled
    }
}
