/*
 * A disposal handle for a Compose DisposableEffect: when the effect leaves composition or
 * restarts, it removes the given observer from the owner's lifecycle.
 */
package com.dradebex.androidui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class DradebexAndroidUiObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
