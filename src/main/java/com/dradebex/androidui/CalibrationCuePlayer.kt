/*
 * Plays calibration audio cues through a SoundPool that is loaded from app assets. create builds
 * the pool, loads the tick and capture cues and, if asked, the combined stage cue, then waits for
 * the load callbacks. It returns a player only when both tick and capture loaded. Playing a cue
 * stores its stream in activeStream, and capture or stage4 also set soundEndAt, which
 * finishCapture waits on and stopEffect clears.
 */
package com.dradebex.androidui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CalibrationCuePlayer private constructor(
    private val context: Context,
    private val pool: SoundPool
) : AutoCloseable, AppSoundEffect {
    /**
     * SoundPool sample ids; 0 means the load was never issued or failed, and play refuses it.
     */
    private var tickId = 0
    private var captureId = 0
    private var stage4Id = 0
    /**
     * Elapsed-realtime moment the current long cue should end, or 0 when there is nothing to wait
     * for.
     */
    private var soundEndAt = 0L

    /**
     * Volatile so that stopEffect and setVolume see the stream started by play.
     */
    @Volatile
    private var activeStream = 0

    var supportsStage4 = false
        private set

    /**
     * Volume comes from the app setting as a percentage, e.g. 75 becomes 0.75 on both channels; a
     * thrown error or a 0 stream id counts as failure.
     */
    private fun play(id: Int): Boolean {
        if (id == 0) return false
        val volume = AppAudioVolume.get(context) / 100f
        activeStream = runCatching {
            pool.play(id, volume, volume, 1, 0, 1f)
        }.getOrDefault(0)
        return activeStream != 0
    }

    fun stopEffect() {
        // Reading and clearing first means a later finishCapture returns at once and setVolume no
        // longer touches the stopped stream.
        val stream = activeStream
        activeStream = 0
        soundEndAt = 0L
        if (stream != 0) runCatching { pool.stop(stream) }
    }

    fun tick() = play(tickId)

    fun capture() {
        soundEndAt = SystemClock.elapsedRealtime() + CAPTURE_DURATION_MS
        play(captureId)
    }

    fun stage4(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (!play(stage4Id)) return false
        // The end time is taken from before the play call and is set only when the stream started.
        soundEndAt = now + STAGE4_DURATION_MS
        return true
    }

    override fun setVolume(volume: Int) {
        // Values are clamped, e.g. 150 becomes 1.0; only the currently active stream is changed.
        val scale = volume.coerceIn(0, 100) / 100f
        activeStream.takeIf { it != 0 }?.let { runCatching { pool.setVolume(it, scale, scale) } }
    }

    fun finishCapture(session: ActionCalibrationSession) {
        val end = soundEndAt
        if (end == 0L) return
        // E.g. a capture started at 1000 ends at 2384, so a call at 2000 waits 384 ms, and a call
        // after 2384 returns at once.
        val remaining = end - SystemClock.elapsedRealtime()
        if (remaining > 0L) session.waitOrStop(remaining)
    }

    override fun close() {
        AppAudioVolume.unregister(this)
        runCatching { pool.release() }
    }

    companion object {
        private const val CAPTURE_DURATION_MS = 1384L
        private const val STAGE4_DURATION_MS = 4362L

        fun create(
            context: Context,
            session: ActionCalibrationSession,
            needsStage4: Boolean = true
        ): CalibrationCuePlayer? {
            val sound = try {
                SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                    .build()
            } catch (error: Exception) {
                Log.w("DradebexVoice", "Could not create calibration cue player", error)
                return null
            }

            val appContext = context.applicationContext
            val result = CalibrationCuePlayer(appContext, sound)
            // One countdown per issued load, whether it succeeds or fails.
            val latch = CountDownLatch(if (needsStage4) 3 else 2)
            val loaded = ConcurrentHashMap.newKeySet<Int>()

            try {
                // Status 0 marks a successful load; only those ids count as playable.
                sound.setOnLoadCompleteListener { _, id, status ->
                    if (status == 0) loaded += id
                    latch.countDown()
                }
                context.assets.openFd("voice/pose_cal_tick.mp3").use { result.tickId = sound.load(it, 1) }
                context.assets.openFd("voice/pose_cal_capture.mp3").use { result.captureId = sound.load(it, 1) }
                if (needsStage4) {
                    context.assets.openFd("voice/pose_cal_stage_4s.mp3").use { result.stage4Id = sound.load(it, 1) }
                }
                // Wait up to 3 s for the loads, checking for a stop request in between.
                val deadline = SystemClock.elapsedRealtime() + 3000L
                while (latch.count > 0L && SystemClock.elapsedRealtime() < deadline) {
                    session.checkStopped()
                    latch.await(50L, TimeUnit.MILLISECONDS)
                }
                // Tick and capture are required, so the player is dropped if either is missing.
                if (result.tickId == 0 || result.captureId == 0 ||
                    result.tickId !in loaded || result.captureId !in loaded
                ) {
                    Log.w("DradebexVoice", "Calibration cues could not be loaded")
                    result.close()
                    return null
                }
                // Stage 4 is optional; without it callers fall back to separate cues.
                result.supportsStage4 = result.stage4Id != 0 && result.stage4Id in loaded
                if (needsStage4 && !result.supportsStage4) {
                    Log.w("DradebexVoice", "Combined 4-second cue unavailable; using separate cues")
                }
                AppAudioVolume.register(result)
                return result
            } catch (stopped: ActionCalibrationStoppedException) {
                result.close()
                throw stopped
            } catch (error: Exception) {
                Log.w("DradebexVoice", "Calibration cues unavailable", error)
                result.close()
                return null
            }
        }
    }
}
