/*
 * Copies stored pose filter, AI engine and no-VR-cache settings into MainActivity, passing true as
 * the fallback for each flag.
 */
package com.dradebex.androidui

internal fun DradebexAndroidUiLoadSettings(settingsStore: UiSettingsStore) {
    MainActivity.applyPoseFilter(settingsStore.getBoolean("calibration.pose_filter.enabled", true))
    // The model version is clamped to 0..1, so a stored 5 arrives as 1.
    MainActivity.applyAiOptions(
        settingsStore.getBoolean("capture.ai_engine.enabled", true),
        settingsStore.getInt("capture.ai_engine.model_version", UiSettingsStore.DEFAULT_AI_MODEL_VERSION).coerceIn(0, 1)
    )
    MainActivity.setNoVrCache(settingsStore.getBoolean("calibration.no_vr_cache.enabled", true))
}
