package com.dradebex.androidui

object AvatarMaterialSettings {
    val specs = listOf(
        Spec(
            key = "offline_gray",
            label = R.string.blue_scene_avatar_gray,
            default = 0.65f,
        ),
        Spec(
            key = "offline_opacity",
            label = R.string.blue_scene_avatar_opacity,
            default = 0.55f,
        ),
    )

    /**
     * Returns one value per spec in the order of specs; stored values pass through the same clamp
     * as defaults.
     */
    fun load(store: UiSettingsStore): FloatArray = specs
        .map { spec -> spec.clamp(store.getFloat(spec.storageKey, spec.default)) }
        .toFloatArray()

    data class Spec(val key: String, val label: Int, val default: Float) {
        // The key passed to sliderKey has a prefix, e.g. "3d.avatar.offline_gray".
        val storageKey: String
            get() = UiSettingsStore.sliderKey("3d.avatar.$key")

        // Non-finite values fall back to the default; the result is kept within 0..1.
        fun clamp(value: Float): Float =
            (value.takeUnless { it.isInfinite() || it.isNaN() } ?: default).coerceIn(0f, 1f)
    }
}
