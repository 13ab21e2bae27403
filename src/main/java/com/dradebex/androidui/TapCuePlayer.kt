/*
 * Plays one of two short cue sounds, an on cue or an off cue, through a single-stream SoundPool.
 * create builds the pool, loads both assets and registers with AppAudioVolume, and it returns null
 * when any step fails. play skips a cue whose load has not completed. Only the latest stream is
 * kept, so a new cue stops the previous one and setVolume adjusts just that stream.
 */
package com.dradebex.androidui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class TapCuePlayer private constructor(
    private val context: Context,
    private val pool: SoundPool,
) : AutoCloseable, AppSoundEffect {
    /**
     * These are sample ids from pool.load, where zero means not loaded; create rejects that value.
     */
    private var onId = 0
    private var offId = 0
    @Volatile private var stream = 0
    /**
     * Filled by the load-complete callback on success, so play waits for asynchronous decoding to
     * finish.
     */
    private val ready = ConcurrentHashMap.newKeySet<Int>()

    fun play(enabled: Boolean) {
        val id = if (enabled) onId else offId
        if (id == 0 || id !in ready) return
        // Divides the app volume by 100, so 80 gives a gain of 0.8 on both channels.
        val gain = AppAudioVolume.get(context) / 100f
        runCatching {
            if (stream != 0) pool.stop(stream)
            stream = pool.play(id, gain, gain, 1, 0, 1f)
        }.onFailure { Log.w("DradebexTapAudio", "Tap cue playback failed", it) }
    }

    override fun setVolume(volume: Int) {
        val gain = volume.coerceIn(0, 100) / 100f
        stream.takeIf { it != 0 }?.let { runCatching { pool.setVolume(it, gain, gain) } }
    }

    override fun close() {
        AppAudioVolume.unregister(this)
        pool.setOnLoadCompleteListener(null)
        runCatching { pool.release() }
    }

    companion object {
        fun create(context: Context): TapCuePlayer? {
            val pool = try {
                SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                ).build()
            } catch (error: Exception) {
                Log.w("DradebexTapAudio", "Unable to initialize tap sounds", error); return null
            }
            val player = TapCuePlayer(context.applicationContext, pool)
            return try {
                pool.setOnLoadCompleteListener { _, id, status ->
                    if (status == 0) player.ready.add(id) else Log.w("DradebexTapAudio", "Tap " +
                        "sound failed to load: $id")
                }
                context.assets.openFd("voice/A5_switch_On_3D.mp3")
                    .use { player.onId = pool.load(it, 1) }
                context.assets.openFd("voice/A5_switch_Off_3D.mp3")
                    .use { player.offId = pool.load(it, 1) }
                // A zero sample id counts as a failure, and the catch below then closes the
                // player, which also releases the pool.
                check(player.onId != 0 && player.offId != 0)
                AppAudioVolume.register(player)
                player
            } catch (error: Exception) {
                Log.w("DradebexTapAudio", "Tap sounds unavailable", error)
                player.close()
                null
            }
        }
    }
}
