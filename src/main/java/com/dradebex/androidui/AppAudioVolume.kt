/*
 * Keeps one app-wide volume from 0 to 100 in UiSettingsStore and pushes it to every registered
 * MediaPlayer and AppSoundEffect. Both are held through weak references, so registering never
 * keeps them alive, and cleared references are dropped whenever the lists are touched. Registering
 * a player applies the stored volume at once, while an effect first gets a volume on the next set
 * call.
 */
package com.dradebex.androidui

import android.content.Context
import android.media.MediaPlayer
import java.lang.ref.WeakReference

object AppAudioVolume {
    private val players = mutableListOf<WeakReference<MediaPlayer>>()
    private val effects = mutableListOf<WeakReference<AppSoundEffect>>()

    fun get(context: Context): Int =
        UiSettingsStore(context).getInt("audio.app_volume", UiSettingsStore.DEFAULT_APP_AUDIO_VOLUME).coerceIn(0, 100)

    @Synchronized
    fun register(context: Context, player: MediaPlayer) {
        // Removing the same player first keeps it from being listed twice when it is registered
        // again.
        players.removeAll { it.get() == null || it.get() === player }
        players += WeakReference(player)
        apply(player, get(context))
    }

    @Synchronized
    fun unregister(player: MediaPlayer) {
        players.removeAll { it.get() == null || it.get() === player }
    }

    @Synchronized
    fun register(effect: AppSoundEffect) {
        effects.removeAll { it.get() == null || it.get() === effect }
        effects += WeakReference(effect)
    }

    @Synchronized
    fun unregister(effect: AppSoundEffect) {
        effects.removeAll { it.get() == null || it.get() === effect }
    }

    @Synchronized
    fun set(context: Context, value: Int) {
        val volume = value.coerceIn(0, 100)
        val settings = UiSettingsStore(context)
        settings.putInt("audio.app_volume", volume)
        // The last nonzero level survives muting: set 40 then set 0 leaves unmutedLevel at 40.
        if (volume > 0) settings.putInt("audio.app_last_volume", volume)
        // One pass both applies the new volume and prunes references whose object has been
        // collected.
        players.removeAll { reference ->
            val player = reference.get() ?: return@removeAll true
            apply(player, volume)
            false
        }
        effects.removeAll { reference ->
            val effect = reference.get() ?: return@removeAll true
            effect.setVolume(volume)
            false
        }
    }

    fun unmutedLevel(context: Context): Int =
        UiSettingsStore(context).getInt("audio.app_last_volume", 100).coerceIn(1, 100)

    private fun apply(player: MediaPlayer, volume: Int) {
        val gain = volume / 100f
        // Failures from the player are swallowed, so one bad player does not abort the loop in
        // set.
        runCatching { player.setVolume(gain, gain) }
    }
}
