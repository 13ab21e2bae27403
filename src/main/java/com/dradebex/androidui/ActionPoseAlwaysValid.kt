package com.dradebex.androidui

import kotlin.jvm.functions.Function0

/**
 * Validity check that never cancels, so a request using it stays live.
 */
private object ActionPoseAlwaysValid : Function0<Boolean> {
    override fun invoke(): Boolean = true
}
