/*
 * A playback span: media offset, elapsedRealtime start and length.
 */
package com.dradebex.androidui

data class MagnetVideoWindow(
    val offsetMs: Long,
    val startMs: Long,
    val durationMs: Long,
) {
    val endMs: Long get() = startMs + durationMs
}
