/*
 * Acts on one reachability answer during an action-pose calibration request: it cancels, submits,
 * or asks MainActivity again with the same settings and callbacks.
 */
package com.dradebex.androidui

import android.content.Context

internal class ActionPoseCalibrationCallback(
    private val valid: () -> Boolean,
    private val complete: (CalibrationRequestResult) -> Unit,
    private val appContext: Context,
    private val advanced: Boolean,
    private val submit: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(reachable: Boolean) {
        // Validity is checked first, so a request that is no longer valid is cancelled even when
        // reachable.
        if (!valid()) {
            complete(CalibrationRequestResult.CANCELLED)
        } else if (reachable) {
            submit()
        } else {
            MainActivity.requestActionPoseCalibration(appContext, advanced, valid, complete)
        }
    }
}
