/*
 * Runs inside an AnimatedVisibility content scope and shows NodeInlineDetail for one id, passing
 * the possibly null sensor data and shutdown callback unchanged, at full width with 6dp bottom
 * spacing.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.SensorNodeUi

@Composable
internal fun AnimatedVisibilityScope.blueNodeListDetail(
    id: Int,
    sensorUi: SensorNodeUi?,
    onShutdownRequested: (Int) -> Unit,
) {
    NodeInlineDetail(
        selected = id,
        node = sensorUi,
        onShutdownRequested = onShutdownRequested,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
    )
}
