package com.dradebex.androidui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.ui.blue.BlueBottomTabs
import com.dradebex.androidui.ui.blue.BlueNavItem
import com.dradebex.androidui.ui.blue.BlueTopBar

/**
 * The top bar: the node button toggles the nodes page, the two icon buttons open help and
 * settings. Narrow windows get the compact bar.
 */
@Composable
internal fun TopBar(
    wide: Boolean,
    nodeCount: Int,
    receiverConnected: Boolean,
    receiving: Boolean,
    bridgeWaiting: Boolean,
    p2p: Boolean,
    onNodes: () -> Unit,
    onSettings: () -> Unit,
    onHelp: () -> Unit,
) {
    BlueTopBar(
        nodeCount = nodeCount,
        receiverConnected = receiverConnected,
        onNodes = onNodes,
        onHelp = onHelp,
        onSettings = onSettings,
        compact = !wide,
        receiverBridged = receiving,
        bridgeWaiting = bridgeWaiting,
        bridgeP2p = p2p,
    )
}

// Panels reached from the tabs, in declaration order; settings and help sit in the top bar and
// the tap page opens from the control panel and its home card.
private val tabPanels = Panel.entries.filter { it != Panel.SETTINGS && it != Panel.HELP && it != Panel.TAP }

private fun tabIcon(panel: Panel): Int = when (panel) {
    Panel.CONTROL -> R.drawable.ic_blue_tab_control
    Panel.OUTPUT -> R.drawable.ic_blue_tab_output
    Panel.SKELETON -> R.drawable.ic_blue_tab_skeleton
    Panel.REDIRECT -> R.drawable.ic_blue_tab_redirect
    Panel.LOG -> R.drawable.ic_blue_tab_log
    Panel.RECORDING -> R.drawable.ic_blue_tab_recording
    Panel.SETTINGS -> R.drawable.ic_blue_tab_settings
    Panel.HELP -> R.drawable.ic_blue_tab_help
    Panel.TAP -> R.drawable.ic_blue_tab_tap
}

/**
 * Tab 0 is Home; tab i is tabPanels[i - 1]. A panel without a tab selects no tab.
 */
@Composable
internal fun BottomTabs(
    selected: Panel?,
    wide: Boolean,
    homeSelected: Boolean,
    onHome: () -> Unit,
    onPanelSelected: (Panel) -> Unit,
) {
    val home = stringResource(R.string.ui_panel_home)
    val items = listOf(BlueNavItem(R.drawable.ic_blue_tab_home, home, R.drawable.ic_blue_tab_home)) +
        tabPanels.map { panel -> BlueNavItem(tabIcon(panel), panelTitle(panel), tabIcon(panel)) }
    val index = tabPanels.indexOf(selected)
    BlueBottomTabs(
        items = items,
        selected = if (homeSelected) 0 else if (index >= 0) index + 1 else -1,
        compact = !wide,
        onSelected = { tab -> if (tab == 0) onHome() else onPanelSelected(tabPanels[tab - 1]) },
    )
}
