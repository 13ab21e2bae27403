/*
 * Callable that fetches the current HmdState from MainActivity.hmdSnapshot on every call.
 */
package com.dradebex.androidui

internal object HmdSnapshotProvider : () -> HmdState {
    override fun invoke(): HmdState = MainActivity.hmdSnapshot()
}
