/*
 * Plays a calibration voice cue from the app's assets. playAsync does this on a daemon thread, and
 * playBlocking does it on the caller's thread. The cue file is chosen by app language, falling
 * back to the base name. It is copied to the cache, played with MediaPlayer, and waited on until
 * it finishes. A session can abort playback through checkStopped, which throws
 * ActionCalibrationStoppedException. The async path swallows that exception and still counts down
 * its latch, so callers of waitForCompletion are released.
 */
package com.dradebex.androidui

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object CalibrationVoice {
    private const val TAG = "DradebexVoice"

    fun playAsync(
        context: Context,
        cue: String,
        session: ActionCalibrationSession? = null,
        onStarted: (() -> Unit)? = null,
        mayStart: (() -> Boolean)? = null
    ): CountDownLatch {
        // The thread counts this latch down when it ends, whether playback finished, failed or was
        // stopped.
        val completed = CountDownLatch(1)
        thread(name = "DradebexVoice", isDaemon = true) {
            try {
                playBlocking(context.applicationContext, cue, session, onStarted, mayStart)
            } catch (_: ActionCalibrationStoppedException) {
            } finally {
                completed.countDown()
            }
        }
        return completed
    }

    /**
     * With no session, this waits at most 20 seconds. With a session, it polls 200 times at 100 ms
     * each, so a stop throws within about 100 ms. After the polls run out it checks once more,
     * then returns even if playback has not finished.
     */
    fun waitForCompletion(playbackFinished: CountDownLatch?, session: ActionCalibrationSession? = null) {
        if (playbackFinished == null) return
        if (session == null) {
            playbackFinished.await(20, TimeUnit.SECONDS)
            return
        }
        repeat(200) {
            session.checkStopped()
            if (playbackFinished.await(100, TimeUnit.MILLISECONDS)) return
        }
        session.checkStopped()
    }

    fun playBlocking(
        context: Context,
        cue: String,
        session: ActionCalibrationSession? = null,
        onStarted: (() -> Unit)? = null,
        mayStart: (() -> Boolean)? = null
    ) {
        session?.checkStopped()
        // Only the language prefix matters here: "ja" adds ".jp" and "en" adds ".en".
        val locale = AppLanguage.context(context).resources.configuration.locales[0]
        val localizedCue = when {
            locale.language.startsWith("ja") -> "$cue.jp"
            locale.language.startsWith("en") -> "$cue.en"
            else -> cue
        }
        val localizedAsset = "$localizedCue.mp3"
        val fallbackAsset = "$cue.mp3"
        // If listing the assets fails, no localized file is found, so the base file is used.
        val availableAssets = runCatching {
            context.assets.list("voice")?.toSet().orEmpty()
        }.getOrDefault(emptySet())
        val assetName = when {
            localizedAsset in availableAssets -> localizedAsset
            else -> fallbackAsset
        }
        val assetPath = "voice/$assetName"
        // For example, cue "x" under English gives "dradebex_voice_x_en.mp3".
        val cacheFile = File(context.cacheDir, "dradebex_voice_${localizedCue.replace('.', '_')}.mp3")
        val player = MediaPlayer()
        val completed = CountDownLatch(1)
        try {
            // MediaPlayer is fed from a file path, so the asset is copied to the cache first.
            context.assets.open(assetPath).use { input ->
                cacheFile.outputStream().use { output -> input.copyTo(output) }
            }
            // The wait ends on either completion or an error, so a failed playback does not block
            // until the timeout.
            player.setOnCompletionListener { completed.countDown() }
            player.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "Voice playback error cue=$cue what=$what extra=$extra")
                completed.countDown()
                true
            }
            player.setDataSource(cacheFile.absolutePath)
            player.prepare()
            AppAudioVolume.register(context, player)
            // Checking again after prepare means a stop that arrives while preparing prevents
            // start.
            session?.checkStopped()
            // A null mayStart counts as allowed. If it returns false, playback is skipped but
            // cleanup still runs.
            if (mayStart?.invoke() != false) {
                player.start()
                onStarted?.invoke()
                waitForCompletion(completed, session)
            }
        } catch (stopped: ActionCalibrationStoppedException) {
            throw stopped
        } catch (exception: Exception) {
            Log.w(TAG, "Voice cue unavailable cue=$cue asset=$assetPath", exception)
        } finally {
            AppAudioVolume.unregister(player)
            runCatching { player.release() }
            cacheFile.delete()
        }
    }
}
