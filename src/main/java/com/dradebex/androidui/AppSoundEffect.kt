/*
 * Something whose volume can be set as an integer.
 */
package com.dradebex.androidui

interface AppSoundEffect {
    fun setVolume(volume: Int)
}
