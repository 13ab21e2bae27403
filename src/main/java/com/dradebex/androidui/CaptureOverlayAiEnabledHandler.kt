package com.dradebex.androidui

/**
 * Forwards AI on/off toggles while preserving the current model selection.
 */
internal class CaptureOverlayAiEnabledHandler(private val settingsStore: UiSettingsStore) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The stored model version is clamped to 0..1; a missing key sends 0.
        MainActivity.applyAiOptions(
            enabled,
            settingsStore.getInt("capture.ai_engine.model_version", UiSettingsStore.DEFAULT_AI_MODEL_VERSION).coerceIn(0, 1),
        )
    }
}
