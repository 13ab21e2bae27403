/*
 * Sets the offline playing state first, logs the request, then asks the core to start or pause
 * playback. The state is set before the core call and does not depend on it.
 */
package com.dradebex.androidui

import android.view.SurfaceView
import androidx.compose.runtime.MutableState

internal class OfflinePlaybackToggle(
    private val renderSurface: SurfaceView,
    private val offlinePlayingState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(playing: Boolean) {
        offlinePlayingState.value = playing
        AppKeyLog.info(if (playing) "已请求开始离线播放" else "已请求暂停离线播放")
        MainActivity.requestOfflinePlayback(renderSurface.context, playing)
    }
}
