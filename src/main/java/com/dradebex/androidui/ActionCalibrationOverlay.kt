/*
 * Shows a modal calibration overlay that dims and blocks the screen behind it and centres a card
 * holding the pose illustration, status text and progress. While height calibration is unfinished,
 * it polls the headset snapshot every 250 ms into shared state and records whether a live headset
 * has ever reported a usable eye height. The status and progress texts pick the pose image and the
 * status colour, and these, the layout mode and the shared state all go to
 * ActionCalibrationContent. The helper composables below draw the pose image, the status card with
 * its countdown, and a stage bar that animates each countdown second smoothly.
 */
package com.dradebex.androidui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The default snapshot reads the headset OSC receiver through MainActivity.hmdSnapshot.
 */
@Composable
fun ActionCalibrationOverlay(
    status: String,
    heightState: HmdCalibrationHeight,
    actionPhase: ActionCalibrationPhase?,
    progress: ActionCalibrationProgress?,
    onStopAction: () -> Unit,
    onDismiss: () -> Unit,
    hmdSnapshot: () -> HmdState = HmdSnapshotProvider,
) {
    val colors = BlueUi.colors
    // Holds the latest headset reading; it is passed down as state so readers recompose on each
    // poll.
    val liveHmd = remember { mutableStateOf(hmdSnapshot()) }
    // A latch: it is set to true once and nothing here resets it, so a headset that later drops
    // out still counts as having given a height.
    val hadHmdHeight = remember { mutableStateOf(false) }
    // Poll the headset state until the height calibration has completed.
    LaunchedEffect(heightState.completed) {
        // When `completed` flips, Compose cancels the running loop and restarts the effect, and
        // this return keeps the restarted effect from polling again.
        if (heightState.completed) return@LaunchedEffect
        while (true) {
            liveHmd.value = hmdSnapshot()
            // Both conditions must hold. A dead headset, or an eye height that the height scale
            // rejects (null), leaves the latch unchanged.
            if (liveHmd.value.alive && HmdHeightScale.estimatedHeight(liveHmd.value.eyeHeight) != null) {
                hadHmdHeight.value = true
            }
            delay(250)
        }
    }

    // The pose name from live progress takes priority over the plain status, so the image follows
    // the pose being recorded.
    val visibleStatus = progress?.pose ?: status
    val remainingSeconds = progress?.countdownSeconds
    // Checks run in order, so text containing both "T-Pose" and "S-Pose" shows the first image.
    // Text with none of the names falls back to the neutral figure.
    val displayImage = when {
        visibleStatus.contains("T-Pose") -> R.drawable.human_bg_1
        visibleStatus.contains("S-Pose") -> R.drawable.human_bg_2
        visibleStatus.contains("B-Pose") -> R.drawable.human_bg_3
        else -> R.drawable.human_bg_0
    }
    val displayHeightMeters = heightState.estimatedHeightMeters
    // Colour is chosen from `status`, not `visibleStatus`, so a pose name never changes it.
    val errorStatus = listOf("失败", "拒绝", "异常", "未检测到", "不足", "无法")
        .any { keyword -> status.contains(keyword) }
    // Error keywords are tested first, so a status containing both an error keyword and a stop
    // keyword is shown in the error colour.
    val visibleStatusColor = when {
        errorStatus -> colors.error
        listOf("停止", "取消", "中断").any { keyword -> status.contains(keyword) } -> colors.warning
        else -> colors.text
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.50f))
            // Swallow taps so they don't reach the content behind the overlay.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false,
    ) {
        // The compact layout needs both a short height and a landscape shape. For example, 300×640
        // dp is compact, but 300×280 dp is not, because it is not wider than tall.
        val compactHeight = maxHeight < 320.dp && maxWidth > maxHeight
        // `maxHeight` is measured after the outer padding, so a 400 dp area caps the card at 368
        // dp. The card is also limited to 440 dp wide on large screens.
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.92f),
            shape = colors.shape,
            color = colors.card,
            contentColor = colors.text,
            border = BorderStroke(1.dp, colors.border),
            shadowElevation = 8.dp,
        ) {
            // `availableHeight` and `compact` let the content scale itself to the same constraints
            // that sized the card.
            ActionCalibrationContent(
                compact = compactHeight,
                actionPhase = actionPhase,
                colors = colors,
                onStopAction = onStopAction,
                estimatedHeight = displayHeightMeters,
                onDismiss = onDismiss,
                heightState = heightState,
                image = displayImage,
                availableHeight = maxHeight,
                status = status,
                statusColor = visibleStatusColor,
                progress = progress,
                countdown = remainingSeconds,
                hadHmdHeight = hadHmdHeight,
                liveHmd = liveHmd,
            )
        }
    }
}

@Composable
internal fun CalibrationPoseImage(
    image: Int,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = BlueUi.colors
    Surface(
        modifier = modifier,
        shape = colors.controlShape,
        color = Color.Black,
        border = BorderStroke(1.dp, colors.slotBorder),
    ) {
        // Fills the slot's width at the fixed height. Fit scales the drawable without cropping,
        // leaving black bars where the aspect ratios differ.
        Image(
            painter = painterResource(image),
            contentDescription = blueLocalizedText("动作校准姿势示意图"),
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
internal fun CalibrationStatusCard(
    status: String,
    statusColor: Color,
    actionPhase: ActionCalibrationPhase?,
    progress: ActionCalibrationProgress?,
    countdown: Int?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = BlueUi.colors
    Surface(
        modifier = modifier,
        shape = colors.controlShape,
        color = colors.slot,
        border = BorderStroke(1.dp, colors.slotBorder),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = blueLocalizedText(status),
                    color = statusColor,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.weight(1f),
                )
                // The large countdown digit appears only in a running countdown with a known
                // number of seconds.
                if (
                    actionPhase == ActionCalibrationPhase.RUNNING &&
                    progress?.kind == ActionCalibrationProgressKind.COUNTDOWN &&
                    countdown != null
                ) {
                    Text(
                        text = countdown.toString(),
                        color = colors.accent,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // The bar is hidden while preparing. A countdown without a known second is hidden too,
            // while recording and any other kinds still show the bar.
            if (
                actionPhase == ActionCalibrationPhase.RUNNING &&
                progress != null &&
                progress.kind != ActionCalibrationProgressKind.PREPARING &&
                (progress.kind != ActionCalibrationProgressKind.COUNTDOWN || countdown != null)
            ) {
                CalibrationStageProgress(progress = progress)
            }
        }
    }
}

@Composable
internal fun CalibrationHeightRow(label: String, value: String) {
    // The label takes all the leftover width, so the value stays right-aligned at its natural
    // width.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
        )
    }
}

@Composable
private fun CalibrationStageProgress(progress: ActionCalibrationProgress) {
    // A new Animatable starting at 0 is created whenever the pose or kind changes. Updates within
    // the same pose keep animating from the current value.
    val animatedProgress = remember(progress.pose, progress.kind) { Animatable(0f) }
    // Keyed on the whole progress value, so each new tick cancels the running animation and starts
    // again from the new data.
    LaunchedEffect(progress) {
        if (progress.kind == ActionCalibrationProgressKind.COUNTDOWN && progress.total > 0) {
            // Time already spent in the current second, clamped to 0–1000 ms. This keeps a late
            // recomposition from starting before or beyond the current tick.
            val initialElapsedMs = (SystemClock.elapsedRealtime() - progress.tickStartedElapsedMs)
                .coerceIn(0L, 1_000L)
            // The bar starts where the current second has reached. For example, completed=1,
            // total=3 and 400 ms elapsed give (1+0.4)/3 ≈ 0.467.
            val start = (
                (progress.completed + (initialElapsedMs / 1_000f)) /
                    progress.total
                ).coerceIn(0f, 1f)
            // The bar ends at the close of the current second: with completed=1 and total=3, that
            // is 2/3 ≈ 0.667.
            val end = (
                (progress.completed + 1f) /
                    progress.total
                ).coerceIn(0f, 1f)
            animatedProgress.snapTo(start)
            // The bar moves linearly over the rest of the second, 600 ms in the example above. If
            // the full 1000 ms has already passed, the duration is 0 and the bar jumps straight to
            // the end.
            animatedProgress.animateTo(
                targetValue = end,
                animationSpec = tween(
                    durationMillis = (1_000L - initialElapsedMs).toInt(),
                    easing = LinearEasing,
                ),
            )
        } else if (progress.kind == ActionCalibrationProgressKind.RECORDING) {
            // Recording follows the reported fraction without animation. Any other kind, or a
            // countdown with a total of 0, leaves the bar where it was.
            animatedProgress.snapTo(progress.fraction)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LinearProgressIndicator(
            progress = animatedProgress.value,
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .clip(BlueUi.colors.actionShape),
            color = BlueUi.colors.accent,
            trackColor = BlueUi.colors.border,
        )
        if (progress.kind == ActionCalibrationProgressKind.RECORDING) {
            // Rounds the fraction to a whole percent: 0.456 is shown as "46%".
            Text(
                text = "${(progress.fraction * 100).roundToInt()}%",
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.caption,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
