package com.dradebex.androidui

/**
 * Forwards AI model-version changes while preserving the current enabled state.
 */
internal class CaptureOverlayAiVersionHandler(private val settingsStore: UiSettingsStore) : (Int) -> Unit {
    override fun invoke(version: Int) {
        // The version is clamped to 0..1 like the enabled handler's; a missing enabled key counts
        // as enabled.
        MainActivity.applyAiOptions(
            settingsStore.getBoolean("capture.ai_engine.enabled", true),
            version.coerceIn(0, 1),
        )
    }
}
