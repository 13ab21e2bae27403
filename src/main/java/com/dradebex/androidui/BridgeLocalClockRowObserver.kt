package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observer that updates `activeState` on every lifecycle event. Uses the
 * lifecycle's own current state rather than inferring it from the event.
 */
internal class BridgeLocalClockRowObserver(
    private val owner: LifecycleOwner,
    private val activeState: MutableState<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Ignores both event and source and reads the owner's state: STARTED and RESUMED read
        // true, while CREATED, INITIALIZED and DESTROYED read false.
        activeState.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }
}
