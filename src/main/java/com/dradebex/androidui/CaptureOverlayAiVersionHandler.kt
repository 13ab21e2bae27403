package com.dradebex.androidui

/**
 * Forwards AI model-version changes while preserving the current enabled state.
 */
private class CaptureOverlayAiVersionHandler(private val settingsStore: UiSettingsStore) : (Int) -> Unit {
    override fun invoke(version: Int) {
        // The version passes unclamped; a missing enabled key counts as enabled.
        MainActivity.applyAiOptions(
            settingsStore.getBoolean("capture.ai_engine.enabled", true),
            version,
        )
    }
}
