/*
 * Applies a desired double-tap setting to the trackers in a mask through MainActivity and returns
 * whether it was accepted, logging a warning otherwise.
 */
package com.dradebex.androidui

import android.util.Log

private const val TAG = "DradebexCaptureService"

internal object TapDoubleTapConfigurer : (Int, TapEffectiveConfiguration) -> Boolean {
    override fun invoke(
        mask: Int,
        desired: TapEffectiveConfiguration,
    ): Boolean {
        val configured =
            try {
                MainActivity.configureTrackerDoubleTap(
                    trackerMask = mask,
                    enabled = desired.enabled,
                    parameters = desired.parameters,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Tracker $mask double-tap configuration threw", e)
                // A thrown exception counts as a rejection, so both warnings are logged and false
                // is returned.
                false
            }
        if (!configured) Log.w(TAG, "Tracker $mask double-tap configuration rejected")
        return configured
    }
}
