package com.dradebex.androidui

/**
 * Defaults: countdown on, no wait for an initial cue, no prompt cue, neither the reference pose nor
 * a replacement of an existing T-Pose.
 */
internal data class ActionPoseStage(
    val name: String,
    val promptCue: String? = null,
    val needsCountdown: Boolean = true,
    val waitsForInitialCue: Boolean = false,
    val referencePose: Boolean = false,
    val replaceExistingT: Boolean = false,
)
