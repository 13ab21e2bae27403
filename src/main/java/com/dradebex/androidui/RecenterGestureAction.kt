/*
 * A gesture action that tells the native Ogre camera to recenter.
 */
package com.dradebex.androidui

internal object RecenterGestureAction : () -> Unit {
    override fun invoke() {
        MainActivity.nativeOgreCameraRecenter()
    }
}
