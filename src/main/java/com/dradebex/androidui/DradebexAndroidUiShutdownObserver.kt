/*
 * A lifecycle observer that sets the shutdown confirmation flag to false when its owner pauses or
 * stops.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class DradebexAndroidUiShutdownObserver(private val showShutdownConfirmation: MutableState<Boolean>) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Other events leave the flag alone, so resuming does not show the confirmation again.
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
            showShutdownConfirmation.value = false
        }
    }
}
