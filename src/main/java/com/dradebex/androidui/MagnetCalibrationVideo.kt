/*
 * Plays a bundled calibration MP4 on a TextureView, kept in step with the time window published in
 * UsbCaptureService.magnetVideoWindow. The player is created once the surface exists and is
 * prepared asynchronously. A 33 ms tick then polls the window. syncPlayback seeks to offset plus
 * elapsed time when a new window appears, starts playback inside it and pauses once it ends.
 * releasePlayer tears everything down on error or when the surface is destroyed.
 */
package com.dradebex.androidui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView

class MagnetCalibrationVideo(
    context: Context,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Stays false until onPrepared fires, and syncPlayback does nothing before then.
     */
    private var prepared = false
    /**
     * True from seekTo until seek-complete, so ticks neither start playback nor seek again
     * mid-seek.
     */
    private var seeking = false
    /**
     * The last window a seek was issued for, compared by data-class equality.
     */
    private var appliedWindow: MagnetVideoWindow? = null

    // Polls the capture service's video window roughly 30 times a second.
    private val tick = object : Runnable {
        override fun run() {
            player?.let { syncPlayback(it) }
            postDelayed(this, 33)
        }
    }

    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        val media = MediaPlayer()
        player = media
        try {
            context.assets.openFd(ASSET_PATH).use { descriptor ->
                media.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            }
            media.setSurface(surface)
            media.setOnPreparedListener {
                prepared = true
                AppAudioVolume.register(context, it)
                syncPlayback(it)
            }
            media.setOnSeekCompleteListener {
                seeking = false
                syncPlayback(it)
            }
            media.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "Calibration reference video failed: $what/$extra")
                releasePlayer()
                true
            }
            media.prepareAsync()
            // The tick starts at once, but it is harmless until preparation completes.
            post(tick)
        } catch (exception: Exception) {
            Log.w(TAG, "Could not open calibration reference video", exception)
            releasePlayer()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releasePlayer()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    private fun syncPlayback(media: MediaPlayer) {
        if (!prepared || seeking) return
        val window = UsbCaptureService.magnetVideoWindow
        val now = SystemClock.elapsedRealtime()
        val insideWindow = window != null && now < window.endMs
        if (!insideWindow && media.isPlaying) {
            media.pause()
        }
        // An expired window with a zero offset falls through, so if it is already applied it is
        // not seeked again and the player stays paused.
        if (window == null || (!insideWindow && window.offsetMs != 0L)) {
            appliedWindow = null
            return
        }
        // A new window seeks to the matching position before playback resumes.
        if (appliedWindow != window) {
            if (media.isPlaying) media.pause()
            appliedWindow = window
            // For example, with startMs 10000, now 12500, durationMs 5000 and offsetMs 20000,
            // elapsed is 2500 and the seek goes to 22500. A durationMs below 1 makes this range
            // empty, and coerceIn throws.
            val elapsed = (now - window.startMs).coerceIn(0, window.durationMs - 1)
            seeking = true
            media.seekTo(window.offsetMs + elapsed, MediaPlayer.SEEK_CLOSEST)
        } else if (insideWindow && !media.isPlaying) {
            media.start()
        }
    }

    private fun releasePlayer() {
        // The tick is stopped first so no sync runs against a released player.
        removeCallbacks(tick)
        player?.let {
            AppAudioVolume.unregister(it)
            it.release()
        }
        player = null
        surface?.release()
        surface = null
        prepared = false
        seeking = false
        appliedWindow = null
    }

    private companion object {
        const val TAG = "MagnetCalibrationVideo"
        const val ASSET_PATH = "calibration/mag_calibrate.mp4"
    }
}
