/*
 * Lays out a top bar as one row of three parts: a brand column with the app name, version and
 * connection status, a centered node-count button, and help and settings icon buttons. Widths
 * derive from the enclosing box's maxWidth, so the brand column and node button scale with the
 * screen. The status dot, label, font size and line count are all chosen from the receiver and
 * bridge flags. The click lambdas are only forwarded to their buttons, and the help and settings
 * strings serve only as accessibility descriptions.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.BuildConfig
import com.dradebex.androidui.R

/**
 * Tracker slots the receiver serves, node ids 0 to 14; the node button shows "online/slots".
 */
internal const val DeviceSlotCount = 15

/**
 * Declared on BoxWithConstraintsScope so it can read the measured maxWidth and align the row
 * inside that box.
 */
@Composable
internal fun BoxWithConstraintsScope.BlueTopBarContent(
    receiverBridged: Boolean,
    bridgeWaiting: Boolean,
    palette: BluePalette,
    receiverConnected: Boolean,
    bridgeP2p: Boolean,
    onNodes: () -> Unit,
    nodeCount: Int,
    onHelp: () -> Unit,
    help: String,
    onSettings: () -> Unit,
    settings: String,
) {
    // Read once from the box constraints and reused for both the brand column width and the node
    // button cap.
    val maxWidth = this.maxWidth
    Row(
        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Brand column takes a share of the width, capped so the buttons keep at least 120dp.
        val brandFraction = if (receiverBridged || bridgeWaiting) 0.40f else 0.34f
        // Worked example at maxWidth 360dp: not bridged gives 360 × 0.34 + 25 = 147.4dp, and
        // bridged or waiting gives 360 × 0.40 + 25 = 169dp.
        val brandWidth = maxWidth * brandFraction + 25.dp
        // At 360dp the cap is 240dp, so 147.4dp stands. At 140dp the share is 72.6dp but the cap
        // is 20dp. Below 120dp the subtraction goes negative and is clamped, leaving the brand
        // column zero width.
        val maxBrandWidth = (maxWidth - 120.dp).coerceAtLeast(0.dp)
        Column(
            modifier = Modifier.width(brandWidth.coerceAtMost(maxBrandWidth)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Dradebex",
                    fontSize = BlueUiDimensions.brandText,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = palette.text,
                )
                // Worked example: "dradebex_android_preview_0.2" becomes "preview_0.2", then
                // "vpreview_0.2", since it does not start with "v" or "V". The weight without fill
                // lets this label shrink and ellipsize before the brand name is squeezed.
                Text(
                    BuildConfig.VERSION_NAME.removePrefix("dradebex_android_").let { value ->
                        if (value.startsWith("v", ignoreCase = true)) value else "v$value"
                    },
                    color = palette.muted.copy(alpha = 0.65f),
                    fontSize = 9.5.sp,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot turns online only when the receiver is connected and no bridge is
                // pending. A waiting bridge greys it out even while connected.
                Box(
                    Modifier
                        .size(5.5.dp)
                        .background(
                            if (
                                receiverConnected &&
                                !bridgeWaiting
                            ) {
                                palette.online
                            } else {
                                palette.muted
                            },
                            CircleShape,
                        ),
                )
                // Bridged or waiting states use the smaller 10.5sp size. Only the waiting state
                // allows two lines with a tighter 12sp line height, since its labels may run
                // longer.
                Text(
                    stringResource(
                        when {
                            // Order matters: the waiting checks come first, so a pending bridge
                            // hides the connected state. The p2p flag only picks between the two
                            // waiting labels.
                            bridgeWaiting && bridgeP2p -> R.string.bridge_waiting_p2p_label
                            bridgeWaiting -> R.string.bridge_waiting_label
                            // A bridged flag without a connected receiver falls through to the
                            // disconnected label.
                            receiverConnected && receiverBridged ->
                                R.string.bridge_connected_label
                            receiverConnected -> R.string.blue_usb_connected
                            else -> R.string.blue_usb_disconnected
                        },
                    ),
                    fontSize = if (
                        receiverBridged ||
                        bridgeWaiting
                    ) {
                        10.5.sp
                    } else {
                        13.sp
                    },
                    lineHeight = if (bridgeWaiting) 12.sp else 17.sp,
                    maxLines = if (bridgeWaiting) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (
                        receiverConnected &&
                        !bridgeWaiting
                    ) {
                        palette.online
                    } else {
                        palette.muted
                    },
                )
            }
        }
        // In a Row, unweighted children are measured first. The brand column and icon buttons
        // therefore take their widths, and this box gets the remainder, centering the node button
        // in it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The button never exceeds 32% of the box width, for example 115.2dp at 360dp.
            TextButton(
                onClick = onNodes,
                modifier = Modifier.widthIn(
                    max = maxWidth * 0.32f,
                ),
                contentPadding =
                    PaddingValues(horizontal = 8.dp),
            ) {
                Icon(Icons.Filled.Devices, null, tint = palette.muted, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(7.dp))
                // nodeCount 3 renders as "3/15". The value is shown as passed, and the 54dp limit
                // ellipsizes long counts.
                Text(
                    "$nodeCount/$DeviceSlotCount",
                    modifier = Modifier.widthIn(max = 54.dp),
                    color = palette.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    fontSize = 12.5.sp,
                )
            }
        }
        // Holds the two icon buttons at their fixed secondaryHeight size, pinned after the
        // weighted node box.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onHelp,
                modifier = Modifier
                    .size(BlueUiDimensions.secondaryHeight)
                    .semantics { contentDescription = help },
            ) {
                // The icon passes a null description because the button's semantics already
                // carries the help text.
                Icon(
                    Icons.AutoMirrored.Filled.HelpOutline,
                    null,
                    tint = palette.text,
                )
            }
            IconButton(
                onClick = onSettings,
                modifier = Modifier
                    .size(BlueUiDimensions.secondaryHeight)
                    .semantics { contentDescription = settings },
            ) {
                // As with help, the settings text is set on the button's semantics, not on the
                // icon.
                Icon(Icons.Filled.Settings, null, tint = palette.text)
            }
        }
    }
}
