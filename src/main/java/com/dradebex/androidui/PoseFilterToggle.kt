package com.dradebex.androidui

/**
 * Holds no state, so one shared instance forwards every filter switch to MainActivity.
 */
private object PoseFilterToggle : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MainActivity.applyPoseFilter(enabled)
    }

}
