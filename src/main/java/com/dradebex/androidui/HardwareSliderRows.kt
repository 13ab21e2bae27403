package com.dradebex.androidui

import androidx.compose.runtime.Composable

// Slider values are not used here; any change just notifies that sensor settings changed.
@Composable
internal fun HardwareSliderRows(onSensorSettingsChanged: () -> Unit) {
    // Both rows share one callback, so a listener cannot tell which setting moved.
    RedirectSliderRow(
        "抗磁强度", "12", "sensor.magnetic_reject",
        { onSensorSettingsChanged() },
        1f..12f, 1f
    )
    RedirectSliderRow(
        "发射功率", "18", "sensor.rf_power", { onSensorSettingsChanged() },
        10f..18f, 1f
    )
}
