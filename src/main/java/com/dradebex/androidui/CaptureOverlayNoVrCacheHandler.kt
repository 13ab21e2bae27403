package com.dradebex.androidui

/**
 * Forwards the no-VR cache toggle to the activity bridge.
 */
internal object CaptureOverlayNoVrCacheHandler : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Holds no state; the flag goes straight to the activity.
        MainActivity.setNoVrCache(enabled)
    }
}
