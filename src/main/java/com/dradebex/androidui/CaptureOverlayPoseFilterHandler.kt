package com.dradebex.androidui

/**
 * Forwards the pose-filter toggle to the activity bridge.
 */
internal object CaptureOverlayPoseFilterHandler : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Holds no state; every toggle reaches the activity unchanged.
        MainActivity.applyPoseFilter(enabled)
    }
}
