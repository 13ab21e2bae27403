package com.dradebex.androidui

import kotlin.jvm.functions.Function0

/**
 * Stateless; every call goes straight to the native camera recenter.
 */
private object RecenterGestureAction : Function0<Unit> {
    override fun invoke() {
        MainActivity.nativeOgreCameraRecenter()
    }
}
