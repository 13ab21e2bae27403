/*
 * Shows a dialog that lists OSC targets found by a network discovery scan and passes the host and
 * port the user confirms to onApply. Remembered state holders are handed to one StartScanAction,
 * which the dialog runs on first composition and from the Rescan button, and the composable reads
 * those holders to draw the list. Selecting a result swaps the list dialog for a confirmation
 * dialog until it is cancelled. Below the list it shows the stored output target, the network
 * status and the HmdState summary, and OscTargetCard draws each result as a card.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.CompactDialog
import com.dradebex.androidui.HmdState
import com.dradebex.androidui.LocalUiSettingsStore
import com.dradebex.androidui.OscAddressIssue
import com.dradebex.androidui.OscNetworkTransport
import com.dradebex.androidui.OscServiceKind
import com.dradebex.androidui.OscServiceStatus
import com.dradebex.androidui.OscTargetDiscovery
import com.dradebex.androidui.OscTargetResult
import com.dradebex.androidui.R
import com.dradebex.androidui.UiSettingsStore
import com.dradebex.androidui.oscNetworkStatus

/**
 * Renders either the confirmation dialog for the selected result or the main discovery dialog,
 * never both, because the confirmation branch returns early.
 */
@Composable
internal fun OscTargetDiscoveryDialog(
    state: HmdState?,
    onDismiss: () -> Unit,
    onManual: () -> Unit,
    onApply: (String, Int) -> Unit,
) {
    val context = LocalContext.current
    val store = LocalUiSettingsStore.current
    // Holds the running discovery so that leaving the dialog can close it.
    val discovery = remember { mutableStateOf<OscTargetDiscovery?>(null) }
    val results = remember { mutableStateOf<List<OscTargetResult>>(emptyList()) }
    val scanning = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // The result whose Use button was pressed; while it is non-null the confirmation dialog is
    // shown instead of the list.
    val selected = remember { mutableStateOf<OscTargetResult?>(null) }
    // Computed once from oscNetworkStatus(context) on first composition and also handed to
    // StartScanAction, so the network lines and the loopback check below read whatever that action
    // stores.
    val network = remember { mutableStateOf(oscNetworkStatus(context)) }
    // Key for the two scroll effects below, so a change of this value reruns both of them.
    val generation = remember { mutableStateOf(0) }
    // Set true once results have caused one jump to the top, so results that arrive later in the
    // same scan do not scroll the list again.
    val firstResultVisible = remember { mutableStateOf(false) }
    val listState = rememberScrollState()
    // Each scan closes the previous discovery so only one runs at a time; see startScan.
    val startScan = remember {
        // Remembered without keys, so one action object, bound to these same state holders, lives
        // for as long as the dialog.
        StartScanAction(context, discovery, results, firstResultVisible, generation, failed, scanning, network)
    }
    // LaunchedEffect(Unit) runs once when the dialog enters composition and starts the first scan
    // without any tap.
    LaunchedEffect(Unit) { startScan() }
    // On leaving composition the active discovery is closed and the holder cleared, so no scan
    // keeps running after the dialog is gone.
    DisposableEffect(Unit) { onDispose { discovery.value?.close(); discovery.value = null } }
    /* Each new scan starts at the top of the text. */
    LaunchedEffect(generation.value) { listState.scrollTo(0) }
    // Read once so that the filter and its inner search work on the same list.
    val sourceResults = results.value
    val visibleResults = sourceResults.filterNot { item ->
        /* Hide an advertised UDP row when a ready OSCQuery result for the same
           service reports the same port, either at the same host or at a
           loopback host while its query service is on one of this device's addresses. */
        item.kind == OscServiceKind.UDP && item.status == OscServiceStatus.ADVERTISED &&
            sourceResults.any { query ->
                query.kind == OscServiceKind.QUERY && query.status == OscServiceStatus.QUERY_READY &&
                    query.issue == OscAddressIssue.NONE && query.name.equals(item.name, ignoreCase = true) &&
                    query.discoveryHost == item.discoveryHost && query.port == item.port &&
                    (query.host == item.host || query.host?.startsWith("127.") == true &&
                        query.discoveryHost in network.value.addresses)
            }
    }
    // Keyed on the scan generation and on whether the list is empty, so it reruns when a scan
    // starts and when the list first gains a row.
    LaunchedEffect(generation.value, visibleResults.isNotEmpty()) {
        if (visibleResults.isNotEmpty() && !firstResultVisible.value) {
            firstResultVisible.value = true
            /* Avoid interrupting a scroll the user is already performing. */
            if (!listState.isScrollInProgress) listState.scrollTo(0)
        }
    }
    selected.value?.let { result ->
        val current = results.value.any { it == result }
        CompactDialog(
            onDismissRequest = { selected.value = null },
            title = OscDiscoveryApplyTitle,
            text = {
                Text(stringResource(R.string.osc_discovery_confirm, result.host ?: "", result.port ?: 0))
                if (!current) {
                    Text(stringResource(R.string.osc_discovery_failed), color = BlueUi.colors.warning)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val host = result.host
                        val port = result.port
                        if (host != null && port != null) onApply(host, port)
                    },
                    enabled = current,
                    content = OscDiscoveryApplyLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { selected.value = null }, content = OscDiscoveryCancelLabel)
            }
        )
        // Stops here so that only the confirmation dialog is composed while a result is selected.
        return
    }
    // The main dialog: status lines, result cards, the stored target, network and HMD details, and
    // the Rescan, Close and Manual buttons.
    CompactDialog(
        onDismissRequest = onDismiss,
        title = OscDiscoveryTitle,
        text = {
            if (scanning.value) {
                Text(
                    stringResource(R.string.osc_discovery_scanning),
                    color = BlueUi.colors.accent,
                    fontSize = BlueUiDimensions.secondaryText
                )
            }
            if (failed.value) {
                Text(
                    stringResource(R.string.osc_discovery_scan_error),
                    color = BlueUi.colors.warning,
                    fontSize = BlueUiDimensions.secondaryText
                )
            }
            if (!scanning.value && visibleResults.isEmpty()) {
                // Shown only when no scan is running, so an empty list during a scan shows only
                // the scanning line.
                Text(
                    stringResource(R.string.osc_discovery_empty),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.secondaryText
                )
            }
            visibleResults.forEach { result -> OscTargetCard(result) { selected.value = result } }
            Text(
                stringResource(R.string.osc_discovery_notice),
                Modifier.padding(vertical = 6.dp),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.secondaryText
            )
            Text(
                stringResource(
                    R.string.osc_discovery_current,
                    store.getString("output.vrchat_osc.host", "127.0.0.1"),
                    store.getInt("output.vrchat_osc.port", UiSettingsStore.DEFAULT_OSC_PORT)
                ),
                color = BlueUi.colors.text,
                fontSize = BlueUiDimensions.secondaryText
            )
            val transportRes = when (network.value.transport) {
                // Exhaustive over OscNetworkTransport, so adding an enum value makes this when
                // fail to compile until it is mapped.
                OscNetworkTransport.WIFI -> R.string.osc_discovery_wifi
                OscNetworkTransport.ETHERNET -> R.string.osc_discovery_ethernet
                OscNetworkTransport.CELLULAR -> R.string.osc_discovery_cellular
                OscNetworkTransport.OTHER -> R.string.osc_discovery_other
                OscNetworkTransport.NONE -> R.string.osc_discovery_no_network
            }
            val vpn = stringResource(
                if (network.value.vpn) R.string.osc_discovery_detected else R.string.osc_discovery_not_detected
            )
            val proxy = stringResource(
                if (network.value.httpProxy) R.string.osc_discovery_detected else R.string.osc_discovery_not_detected
            )
            Text(
                stringResource(R.string.osc_discovery_network, stringResource(transportRes), vpn, proxy),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.secondaryText
            )
            if (network.value.addresses.isNotEmpty()) {
                Text(
                    stringResource(R.string.osc_discovery_local_ip, network.value.addresses.joinToString(", ")),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.secondaryText
                )
            }
            Text(
                stringResource(R.string.osc_discovery_http_direct),
                Modifier.padding(bottom = 6.dp),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.secondaryText
            )
            val hmdRes = if (state != null && state.available) {
                when {
                    !state.enabled -> R.string.hmd_disabled
                    state.error != 0 -> R.string.hmd_error
                    state.alive -> R.string.hmd_alive
                    state.listening -> R.string.hmd_waiting
                    else -> R.string.hmd_starting
                }
            } else R.string.osc_discovery_unknown
            Text(
                stringResource(R.string.osc_discovery_hmd, stringResource(hmdRes)),
                color = BlueUi.colors.text,
                fontSize = BlueUiDimensions.secondaryText
            )
            if (state != null && state.port in 1..65535) {
                Text(
                    stringResource(R.string.osc_discovery_hmd_port, state.port),
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.secondaryText
                )
            }
        },
        confirmButton = {
            TextButton(onClick = startScan, enabled = !scanning.value, content = OscDiscoveryRescanLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = OscDiscoveryCloseLabel)
        },
        leadingButton = {
            TextButton(onClick = onManual) { Text(stringResource(R.string.osc_discovery_manual)) }
        },
        textScrollState = listState,
        belowText = {
            if (listState.maxValue > 0) {
                Text(
                    stringResource(R.string.tap_action_scroll_hint),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.caption
                )
            }
        }
    )
}
/**
 * Draws one result as a bordered card with its name, status, addresses, warnings and, when it can
 * be applied, a Use button that calls onSelect.
 */
@Composable
private fun OscTargetCard(result: OscTargetResult, onSelect: () -> Unit) {
    // Exhaustive over OscServiceStatus, so every status has a label.
    val statusRes = when (result.status) {
        OscServiceStatus.RESOLVING -> R.string.osc_discovery_resolving
        OscServiceStatus.QUERYING -> R.string.osc_discovery_querying
        OscServiceStatus.QUERY_READY -> R.string.osc_discovery_query_ok
        OscServiceStatus.ADVERTISED -> R.string.osc_discovery_advertised
        OscServiceStatus.FAILED -> R.string.osc_discovery_failed
    }
    // Only a finished result with no address issue and a full endpoint can be chosen. For example,
    // QUERYING never qualifies, and ADVERTISED with a LOOPBACK issue shows its warning but no Use
    // button.
    val canSelect = result.status in setOf(OscServiceStatus.QUERY_READY, OscServiceStatus.ADVERTISED) &&
        result.issue == OscAddressIssue.NONE && result.host != null && result.port != null
    Surface(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        shape = BlueUi.colors.controlShape,
        color = BlueUi.colors.slot,
        border = BorderStroke(0.8.dp, BlueUi.colors.slotBorder)
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(result.name, color = BlueUi.colors.text, fontSize = BlueUiDimensions.secondaryText, fontWeight = FontWeight.Bold, maxLines = 2)
            Text(stringResource(statusRes), color = BlueUi.colors.muted, fontSize = BlueUiDimensions.secondaryText)
            /* OSCQuery results also show the address of their query service. */
            if (result.kind == OscServiceKind.QUERY &&
                result.discoveryHost != null && result.discoveryPort != null) {
                Text(
                    stringResource(
                        R.string.osc_discovery_query_address,
                        result.discoveryHost,
                        result.discoveryPort,
                    ),
                    color = BlueUi.colors.muted,
                    fontSize = BlueUiDimensions.secondaryText,
                    fontFamily = FontFamily.Monospace,
                )
            }
            if (result.host != null && result.port != null) {
                Text(
                    stringResource(R.string.osc_discovery_endpoint, result.host, result.port, result.transport ?: ""),
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.secondaryText,
                    fontFamily = FontFamily.Monospace
                )
            }
            // NONE maps to null, so only real issues add a warning line.
            val issueRes = when (result.issue) {
                OscAddressIssue.NONE -> null
                OscAddressIssue.LOOPBACK -> R.string.osc_discovery_loopback
                OscAddressIssue.INVALID_ADDRESS -> R.string.osc_discovery_invalid
                OscAddressIssue.UNSUPPORTED_TRANSPORT -> R.string.osc_discovery_transport
                OscAddressIssue.IDENTITY -> R.string.osc_discovery_identity
            }
            if (issueRes != null) Text(stringResource(issueRes), color = BlueUi.colors.warning, fontSize = BlueUiDimensions.secondaryText)
            // A fallback result stays selectable but carries this warning.
            if (result.fallback) Text(stringResource(R.string.osc_discovery_fallback), color = BlueUi.colors.warning, fontSize = BlueUiDimensions.secondaryText)
            if (canSelect) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // The Row is arranged at the end, so this spacer sits just before the button
                    // at the right edge.
                    Spacer(Modifier.width(4.dp))
                    TextButton(onClick = onSelect, content = OscDiscoveryUseLabel)
                }
            }
        }
    }
}
