/*
 * Builds the dashboard's quick-controls area by passing callbacks through to BlueQuickControls and
 * placing the home cards as its extra content. DashboardQuickControls adapts dashboard state to
 * QuickControlPanel and turns the tracker-list request into a NODES page change. QuickControlPanel
 * builds one callback itself, the origin reset, which stamps the current time before handing off
 * to OutputOriginResetAction.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dradebex.androidui.ui.blue.BlueDashboardPage
import com.dradebex.androidui.ui.blue.BlueHomeCards
import com.dradebex.androidui.ui.blue.BlueQuickControls
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun DashboardQuickControls(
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
    // The tracker-list button goes through onPage with NODES rather than through a separate
    // callback.
    QuickControlPanel(
        modifier = Modifier.fillMaxWidth(),
        compact = compact,
        onAction = onAction,
        onShutdownAll = onShutdownAll,
        onNodes = { onPage(BlueDashboardPage.NODES) },
    ) {
        // hasWearableNodeEight is true only when some live node has id 8; an empty list gives
        // false.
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

/**
 * The quick controls card with the home cards below it. Resetting the output origin reports the
 * time of the reset, so repeated resets each show a notice.
 */
@Composable
internal fun QuickControlPanel(
    modifier: Modifier,
    compact: Boolean,
    onAction: (String) -> Unit,
    onShutdownAll: () -> Unit,
    onNodes: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on onAction, so the lambda is rebuilt only when onAction changes. The time is read on
    // each call, not when remembered, so a tap at 14:05:09 passes "14:05:09" in 24-hour US format.
    val onResetOrigin = remember(onAction) {
        { OutputOriginResetAction(onAction).invoke(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())) }
    }
    BlueQuickControls(
        modifier = modifier,
        compactPortrait = compact,
        onAction = onAction,
        onResetOrigin = onResetOrigin,
        onShutdownAll = onShutdownAll,
        onOpenTrackerList = onNodes,
        extraCards = content,
    )
}
