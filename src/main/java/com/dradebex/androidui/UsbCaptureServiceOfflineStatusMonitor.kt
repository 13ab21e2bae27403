/*
 * Polls offline playback stats as a heartbeat while playback is active. On each tick it updates
 * the status text, logs and foreground state. While playback reports started it reposts itself
 * every 2000 ms. When it reports not started, it marks playback inactive and stops reposting.
 */
package com.dradebex.androidui

import android.util.Log

class UsbCaptureServiceOfflineStatusMonitor(
    private val service: UsbCaptureService,
) : Runnable {
    override fun run() {
        if (!service.running.get() || !service.offlinePlaybackActive) return

        val stats = MainActivity.offlineStats()
        // Stats are read by index: 0 is the total frame count, 1 the current frame and 2 the
        // started flag. A null or short array yields 0 frames and counts as not started.
        val offlineFrame = stats?.getOrNull(1) ?: 0L
        val totalFrames = stats?.getOrNull(0) ?: 0L
        val started = stats?.getOrNull(2) == 1L
        val coreReady = MainActivity.isCoreWebsocketOpen()
        // A null stats array therefore also ends playback here.
        if (!started) {
            service.offlinePlaybackActive = false
            service.offlineStatus = "离线播放已结束"
            Log.i(
                "DradebexCaptureService",
                "Offline playback ended frame=$offlineFrame/$totalFrames " +
                    "websocket=$coreReady",
            )
            AppKeyLog.success(
                "离线播放结束：$offlineFrame/$totalFrames 帧；" +
                    "WebSocket ${if (coreReady) "仍在监听" else "未监听"}",
            )
            service.refreshForegroundState()
            return
        }

        // The shown frame is one-based: offlineFrame 0 with 120 total displays 1/120.
        service.offlineStatus =
            "离线播放中 · ${offlineFrame + 1}/$totalFrames 帧 · " +
                "WebSocket ${if (coreReady) "已监听" else "未监听"}"
        Log.i(
            "DradebexCaptureService",
            "Offline playback heartbeat frame=$offlineFrame/$totalFrames " +
                "websocket=$coreReady",
        )
        service.refreshForegroundState()
        // Only this still-playing path reposts; the early returns above end the loop.
        service.statusHandler.postDelayed(this, 2000L)
    }
}
