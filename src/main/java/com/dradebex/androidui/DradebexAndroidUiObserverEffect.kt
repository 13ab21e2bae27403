/*
 * The body of a Compose DisposableEffect: each run adds a new shutdown observer to the owner's
 * lifecycle and returns a handle that removes that same observer.
 */
package com.dradebex.androidui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

internal class DradebexAndroidUiObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val showShutdownConfirmation: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // A new observer on each run keeps each add paired with its remove, so observers do not
        // build up across restarts.
        val observer = DradebexAndroidUiShutdownObserver(showShutdownConfirmation)
        lifecycleOwner.lifecycle.addObserver(observer)
        return DradebexAndroidUiObserverDisposable(lifecycleOwner, observer)
    }
}
