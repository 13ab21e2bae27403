/*
 * Builds the dashboard's Compose pieces: a top bar, a split between a preview and a controls pane,
 * a quick-controls card with calibration and reset actions, an app-volume card and a bottom tab
 * rail. blueWideControlsWidth fixes the controls width that BlueDashboardLayout uses in its
 * side-by-side arrangement. User actions leave through callbacks: calibration and heading reset go
 * out as command strings via onAction, and the other buttons call their own lambdas. The volume
 * card keeps a local copy of AppAudioVolume and writes each change through to it. The tab rail
 * scrolls the selected tab into view whenever the selection changes.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.AdaptiveCalibrationSettings
import com.dradebex.androidui.AppAudioVolume
import com.dradebex.androidui.R
import com.dradebex.androidui.RelativeFineSlider
import kotlin.math.roundToInt

/**
 * Bar height drops from 64 dp to 48 dp when compact. Both content descriptions are resolved here
 * and passed down as plain strings, together with the palette, to BlueTopBarContent.
 */
@Composable
fun BlueTopBar(
    nodeCount: Int,
    receiverConnected: Boolean,
    onNodes: () -> Unit,
    onHelp: () -> Unit,
    onSettings: () -> Unit,
    compact: Boolean = false,
    receiverBridged: Boolean = false,
    bridgeWaiting: Boolean = false,
    bridgeP2p: Boolean = false,
) {
    val colors = BlueUi.colors
    val helpDesc = stringResource(R.string.blue_help)
    val settingsDesc = stringResource(R.string.blue_settings)
    Surface(color = colors.background, contentColor = colors.text) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(if (compact) 48.dp else 64.dp)
                .padding(horizontal = 12.dp),
        ) {
            BlueTopBarContent(
                nodeCount = nodeCount,
                receiverConnected = receiverConnected,
                receiverBridged = receiverBridged,
                bridgeWaiting = bridgeWaiting,
                bridgeP2p = bridgeP2p,
                palette = colors,
                onNodes = onNodes,
                onHelp = onHelp,
                onSettings = onSettings,
                help = helpDesc,
                settings = settingsDesc,
            )
        }
    }
}

/**
 * True only when the window is at least 600 dp wide and wider than tall; 800×600 dp qualifies,
 * 600×800 dp does not, and a 599×400 dp landscape window does not.
 */
fun blueWideWindow(width: Dp, height: Dp): Boolean = width >= 600.dp && width > height

/**
 * Takes away the 12 dp gap, then halves, clamped at zero: a 900 dp width gives (900 − 12) / 2 =
 * 444 dp, and any width under 12 dp gives 0.
 */
fun blueWideControlsWidth(width: Dp): Dp =
    ((width - 12.dp).coerceAtLeast(0.dp)) / 2f

@Composable
fun BlueDashboardLayout(
    wide: Boolean,
    preview: @Composable (Modifier) -> Unit,
    controls: @Composable (Modifier, Boolean) -> Unit,
) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(
                start = 12.dp,
                end = 12.dp,
                bottom = 10.dp,
            ),
    ) {
        // maxWidth is the width inside the 12 dp start and end padding, so the controls share
        // comes from the inner width.
        val controlsWidth = blueWideControlsWidth(maxWidth)
        // Child order is load-bearing: the measure policy treats measurables[0] as the preview and
        // measurables[1] as the controls. The controls get true as their second argument only in
        // the stacked arrangement.
        Layout(
            content = {
                preview(Modifier.fillMaxSize())
                controls(Modifier.fillMaxWidth(), !wide)
            },
            modifier = Modifier.fillMaxSize(),
            // Wide: preview left, controls right at controlsWidth. Otherwise preview above controls.
            measurePolicy = MeasurePolicy { measurables, constraints ->
                val gap = 12.dp.roundToPx()
                // Both children are measured with fixed constraints taken from these maxima, so
                // the layout always fills its whole box.
                val layoutWidth = constraints.maxWidth
                val layoutHeight = constraints.maxHeight
                if (wide) {
                    val controlsPx = controlsWidth.roundToPx()
                    // With a 900 dp inner width, the controls get 444 dp, the gap 12 dp and the
                    // preview 444 dp, so the two panes come out equal. The clamp keeps the preview
                    // width from going negative when the controls take more than the space.
                    val previewPx = (layoutWidth - controlsPx - gap).coerceAtLeast(0)
                    val previewPlaceable = measurables[0].measure(Constraints.fixed(previewPx, layoutHeight))
                    val controlsPlaceable = measurables[1].measure(Constraints.fixed(controlsPx, layoutHeight))
                    layout(layoutWidth, layoutHeight) {
                        previewPlaceable.place(0, 0)
                        // Controls start after the preview width plus the gap, leaving the gap as
                        // empty space between them.
                        controlsPlaceable.place(previewPx + gap, 0)
                    }
                } else {
                    // The preview gets half of the height left after the gap, rounded down, and
                    // the controls take the rest. With 1000 px of height and a 36 px gap each pane
                    // gets 482 px; with 1001 px the preview gets 482 px and the controls 483 px.
                    val previewPx = ((layoutHeight - gap) / 2).coerceAtLeast(0)
                    val controlsPx = (layoutHeight - previewPx - gap).coerceAtLeast(0)
                    val previewPlaceable = measurables[0].measure(Constraints.fixed(layoutWidth, previewPx))
                    val controlsPlaceable = measurables[1].measure(Constraints.fixed(layoutWidth, controlsPx))
                    layout(layoutWidth, layoutHeight) {
                        previewPlaceable.place(0, 0)
                        controlsPlaceable.place(0, previewPx + gap)
                    }
                }
            },
        )
    }
}

// ── Home: quick controls sidebar ──────────────────────────────
@Composable
fun BlueQuickControls(
    modifier: Modifier,
    compactPortrait: Boolean,
    onAction: (String) -> Unit,
    onResetOrigin: () -> Unit,
    onShutdownAll: () -> Unit,
    onOpenTrackerList: () -> Unit,
    extraCards: @Composable () -> Unit,
) {
    val colors = BlueUi.colors
    // Saveable, so the advanced/standard choice survives recreation. BlueQuickCalibrationContent
    // gets the state object itself rather than its value.
    val advancedCalibration = rememberSaveable { mutableStateOf(false) }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = colors.shape,
            color = colors.card,
            contentColor = colors.text,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = BlueUiDimensions.cardHorizontalPadding,
                        vertical = BlueUiDimensions.cardVerticalPadding,
                    ),
                verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
            ) {
                Text(
                    stringResource(R.string.blue_quick_controls), color = colors.text,
                    fontSize = BlueUiDimensions.groupTitle, lineHeight = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                val calibrationText = stringResource(
                    if (advancedCalibration.value) R.string.blue_advanced_calibration
                    else R.string.blue_standard_calibration
                )
                // The lambda reads advancedCalibration.value when it is invoked, not when it is
                // built, so it always sends the current mode: "calibrate4" for advanced,
                // "calibrate2" for standard. Its keys stay the same across recompositions.
                val calibrate = remember(onAction, advancedCalibration) {
                    { onAction(if (advancedCalibration.value) "calibrate4" else "calibrate2") }
                }
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    BlueQuickCalibrationContent(
                        compactPortrait = compactPortrait,
                        advanced = advancedCalibration,
                        calibrationText = calibrationText,
                        onCalibrate = calibrate,
                    )
                }
                AdaptiveCalibrationSettings()
                // In compact portrait the two reset buttons share one row at equal weight;
                // otherwise each takes a full-width row.
                if (compactPortrait) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val headingReset = stringResource(R.string.blue_heading_reset)
                        // Heading reset goes out as a literal command string through onAction, and
                        // both branches use the same literal. Origin reset uses its own callback
                        // instead.
                        val resetHeading = remember(onAction) { { onAction("航向回正") } }
                        BlueHomeActionButton(
                            text = headingReset, modifier = Modifier.weight(1f),
                            onClick = resetHeading,
                        )
                        BlueHomeActionButton(
                            text = stringResource(R.string.blue_origin_reset), modifier = Modifier.weight(1f),
                            onClick = onResetOrigin,
                        )
                    }
                } else {
                    BlueHomeActionButton(
                        text = stringResource(R.string.blue_heading_reset),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = remember(onAction) { { onAction("航向回正") } },
                    )
                    BlueHomeActionButton(
                        text = stringResource(R.string.blue_origin_reset),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onResetOrigin,
                    )
                }
                // A fixed 48 dp row holds two 40 dp buttons centred vertically.
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    horizontalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BlueHomeActionButton(
                        text = stringResource(R.string.blue_shutdown_all),
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        onClick = onShutdownAll,
                    )
                    BlueHomeActionButton(
                        text = stringResource(R.string.blue_tracker_list),
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        onClick = onOpenTrackerList,
                    )
                }
            }
        }
        // Extra cards and the volume card follow the quick-controls card inside the same scrolling
        // column.
        extraCards()
        HomeAppVolume()
    }
}

@Composable
private fun HomeAppVolume() {
    val context = LocalContext.current
    // The volume is read from AppAudioVolume once, when the card first enters composition. After
    // that it changes only through the mute button and the slider handlers below, which also write
    // it back.
    var volume by remember { mutableStateOf(AppAudioVolume.get(context)) }
    // This flag is the slider's selected state, flipped by onSelect; collapsing the card clears
    // it, so a reopened card starts unselected.
    var drag by remember { mutableStateOf(false) }
    val expanded = rememberSaveable { mutableStateOf(false) }
    val label = stringResource(R.string.app_audio_volume)
    val muteLabel = stringResource(
        if (volume == 0) R.string.app_audio_unmute else R.string.app_audio_mute,
    )
    // The trailing Unit gives the lambda a Unit result, because an if without else cannot serve as
    // its value.
    val setExpanded = remember(expanded, drag) {
        { next: Boolean ->
            expanded.value = next
            if (!next) drag = false
            Unit
        }
    }

    // headerValue repeats the percentage in the card header, so the level shows even while the
    // card is collapsed.
    HomeCard(
        label,
        expanded.value,
        setExpanded,
        headerValue = {
            Text(
                stringResource(R.string.app_audio_percent, volume),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.secondaryText,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
        },
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggles between 0 and 100 without remembering the earlier level, so 35 goes to 0 and
            // then back to 100, not to 35. The stored value is written before the local state.
            IconButton(
                onClick = {
                    val next = if (volume == 0) 100 else 0
                    AppAudioVolume.set(context, next)
                    volume = next
                },
                modifier = Modifier.size(40.dp),
            ) {
                appVolumeMuteIcon(muteLabel, volume)
            }
            // The slider runs from 0 to 100 in steps of 1 and snaps to whole numbers. onChange
            // rounds again before storing, so 42.6 becomes 43 both in AppAudioVolume and in the
            // displayed percentage.
            RelativeFineSlider(
                key = "audio.app_volume",
                range = 0f..100f,
                step = 1f,
                snap = { it.roundToInt().toFloat() },
                value = volume.toFloat(),
                selected = drag,
                label = label,
                onSelect = remember(drag) { { drag = !drag } },
                onChange = { next: Float ->
                    val rounded = next.roundToInt()
                    AppAudioVolume.set(context, rounded)
                    volume = rounded
                },
                modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                true,
            )
            // The current level is shown as a percentage beside the slider.
            Text(
                stringResource(R.string.app_audio_percent, volume), color = BlueUi.colors.text,
                fontSize = BlueUiDimensions.secondaryText, maxLines = 1,
            )
        }
    }
}

/**
 * Speaker icon of the volume card: crossed out while muted. label names the button's action.
 */
@Composable
internal fun appVolumeMuteIcon(label: String, volume: Int) {
    // Only exactly 0 counts as muted; a volume of 1 already shows the speaker-up icon.
    Icon(
        imageVector = if (volume == 0) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = label,
        tint = BlueUi.colors.muted,
        modifier = Modifier.size(BlueUiDimensions.icon),
    )
}

// ── Bottom tab navigation ─────────────────────────────────────
@Composable
fun BlueBottomTabs(
    items: List<BlueNavItem>,
    selected: Int,
    compact: Boolean = false, onSelected: (Int) -> Unit,
) {
    val colors = BlueUi.colors
    val tabRailState = rememberLazyListState()
    val tabScope = rememberCoroutineScope()

    // Reruns each time selected changes. An index outside items is ignored. A tab that is missing
    // from visibleItemsInfo, or that sticks out past either edge of the viewport, is scrolled to
    // with animation; a fully visible tab leaves the rail where it is.
    LaunchedEffect(selected) {
        if (selected in items.indices) {
            val layout = tabRailState.layoutInfo
            val visible = layout.visibleItemsInfo.firstOrNull { it.index == selected }
            val alreadyVisible = visible != null &&
                visible.offset >= layout.viewportStartOffset &&
                visible.offset + visible.size <= layout.viewportEndOffset
            if (!alreadyVisible) tabRailState.animateScrollToItem(selected)
        }
    }

    Surface(color = colors.background, contentColor = colors.text) {
        Column(verticalArrangement = Arrangement.Top) {
            // A 1 dp divider line in the border colour sits above the tab rail.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.border),
            )
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The same list state and coroutine scope go down to the tab content, so the rail
                // it draws is the one the effect above scrolls.
                BlueBottomTabsContent(
                    compact = compact,
                    items = items,
                    selected = selected,
                    c = colors,
                    onSelected = onSelected,
                    scroll = tabRailState,
                    scope = tabScope,
                )
            }
        }
    }
}
