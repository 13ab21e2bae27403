package com.dradebex.androidui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.BlueHomeCards

/**
 * Hosts BlueHomeCards inside QuickControlPanel and passes most callbacks through unchanged.
 */
@Composable
fun DashboardQuickControls(
    compact: Boolean,
    onAction: (String) -> Unit,
    onShutdownAll: () -> Unit,
    onPage: (BlueDashboardPage) -> Unit,
    oscEnabled: Boolean,
    onOscChanged: (Boolean) -> Unit,
    onAntiMagneticChanged: (Boolean) -> Unit,
    onPoseFilterChanged: (Boolean) -> Unit,
    onOutputConfigurationChanged: () -> Unit,
    liveNodes: List<SensorNodeUi>,
    homeActive: Boolean,
    onHomeControl: () -> Unit,
    onHomeOutput: () -> Unit,
    onHomeTap: () -> Unit,
) {
    QuickControlPanel(
        modifier = Modifier.fillMaxWidth(),
        compact = compact,
        onAction = onAction,
        onShutdownAll = onShutdownAll,
        onNodes = { onPage.invoke(BlueDashboardPage.NODES) },
    ) {
        BlueHomeCards(
            oscEnabled = oscEnabled,
            onOscChanged = onOscChanged,
            onAntiMagneticChanged = onAntiMagneticChanged,
            onPoseFilterChanged = onPoseFilterChanged,
            onOutputConfigurationChanged = onOutputConfigurationChanged,
            hasWearableNodeEight = liveNodes.any { it.id == 8 },
            active = homeActive,
            onControl = onHomeControl,
            onOutput = onHomeOutput,
            nodes = liveNodes,
            onTap = onHomeTap,
        )
    }
}
