package com.dradebex.androidui

/**
 * Defaults: countdown on, no wait for an initial cue, no prompt cue.
 */
internal data class ActionPoseStage(
    val name: String,
    val promptCue: String? = null,
    val needsCountdown: Boolean = true,
    val waitsForInitialCue: Boolean = false,
)
