package com.dradebex.androidui

import kotlin.ranges.ClosedFloatingPointRange

object SceneLightSettings {
    data class Spec(
        val key: String,
        val label: Int,
        val default: Float,
        val range: ClosedFloatingPointRange<Float>
    ) {
        val storageKey: String
            get() = UiSettingsStore.sliderKey("3d.lamp.$key")

        /**
         * NaN or infinity falls back to the default before clamping. For halo_radius, a stored 5.0
         * becomes 3.0.
         */
        fun clamp(value: Float): Float =
            (if (value.isFinite()) value else default).coerceIn(range)
    }

    val specs: List<Spec> = listOf(
        Spec("size", R.string.scene_lamp_size, 1.00f, 0.50f..2.00f),
        Spec("brightness", R.string.scene_lamp_brightness, 0.80f, 0.00f..1.00f),
        Spec("edge_softness", R.string.scene_lamp_edge, 0.73f, 0.00f..1.00f),
        Spec("halo_radius", R.string.scene_lamp_halo_range, 1.80f, 0.00f..3.00f),
        Spec("halo_intensity", R.string.scene_lamp_halo_intensity, 0.83f, 0.00f..1.00f),
        Spec("off_brightness", R.string.scene_lamp_off_brightness, 0.76f, 0.00f..1.00f)
    )

    /**
     * The array order follows specs, so index 0 is size and index 5 is off_brightness.
     */
    fun load(store: UiSettingsStore): FloatArray =
        specs.map { spec -> spec.clamp(store.getFloat(spec.storageKey, spec.default)) }.toFloatArray()
}
