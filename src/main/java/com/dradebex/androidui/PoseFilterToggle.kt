/*
 * Stateless callback that passes the pose filter switch value to MainActivity.applyPoseFilter.
 */
package com.dradebex.androidui

internal object PoseFilterToggle : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MainActivity.applyPoseFilter(enabled)
    }

}
