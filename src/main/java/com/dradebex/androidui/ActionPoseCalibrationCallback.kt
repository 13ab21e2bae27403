package com.dradebex.androidui

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

private class ActionPoseCalibrationCallback(
    private val valid: Function0<Boolean>,
    private val complete: Function1<CalibrationRequestResult, Unit>,
    private val appContext: Context,
    private val advanced: Boolean
) : Function1<Boolean, Unit> {
    override fun invoke(reachable: Boolean) {
        // Checked first, so a stale request completes as CANCELLED even when reachable.
        if (!valid()) {
            complete(CalibrationRequestResult.CANCELLED)
        } else if (reachable) {
            MainActivity.`requestActionPoseCalibration$submit`(appContext, complete, valid, advanced)
        } else {
            // Not reachable: the whole request starts over with the same arguments and callbacks.
            MainActivity.requestActionPoseCalibration(appContext, advanced, valid, complete)
        }
    }
}
