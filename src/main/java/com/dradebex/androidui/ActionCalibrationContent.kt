/*
 * Renders the body of the action calibration card from state owned by the caller; its only own
 * state is the scroll position. A header row shows a title chosen from the completion flag and the
 * phase, plus a dismiss button only while no phase is set. A weighted, scrolling middle column
 * shows the pose image, the status card and either the final height rows or a live eye-height row.
 * A bottom area shows a stop button while a phase is set, or a confirm button once an estimated
 * height exists. The dismiss and confirm buttons both call onDismiss, while the stop button calls
 * onStopAction.
 */
package com.dradebex.androidui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BluePalette
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * Card content of the action calibration overlay: title row, scrollable pose/status/height
 * section and the bottom stop or confirm button.
 */
@Composable
internal fun ActionCalibrationContent(
    compact: Boolean,
    actionPhase: ActionCalibrationPhase?,
    colors: BluePalette,
    onStopAction: () -> Unit,
    estimatedHeight: Double?,
    onDismiss: () -> Unit,
    heightState: HmdCalibrationHeight,
    image: Int,
    availableHeight: Dp,
    status: String,
    statusColor: Color,
    progress: ActionCalibrationProgress?,
    countdown: Int?,
    hadHmdHeight: MutableState<Boolean>,
    liveHmd: MutableState<HmdState>
) {
    // Compact mode uses 12 dp padding and 8 dp gaps; otherwise it uses 16 dp and 12 dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(if (compact) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Completion takes priority over the phase, so a completed height state shows the
            // completed title even if actionPhase is still set. Otherwise a null phase picks the
            // idle title and any phase picks the in-progress title.
            val title = if (heightState.completed) {
                stringResource(R.string.hmd_calibration_completed)
            } else if (actionPhase == null) {
                blueLocalizedText("动作校准")
            } else {
                blueLocalizedText("动作校准 · 进行中")
            }
            Text(
                title,
                Modifier.weight(1f),
                color = colors.text,
                fontSize = BlueUiDimensions.pageTitle,
                fontWeight = FontWeight.Bold
            )
            // The dismiss button is hidden while any phase is set, so the user leaves a
            // calibration through the bottom button instead.
            if (actionPhase == null) {
                TextButton(onClick = onDismiss) {
                    HmdCalibrationOverlayDismissLabel(colors)
                }
            }
        }
        // weight(1f) gives this column the space left between the header and the bottom button. It
        // scrolls when its content is taller, so the button stays visible.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp)
        ) {
            // The pose image is only shown while an action calibration is running.
            val showPose = !heightState.completed && actionPhase != null
            // The side-by-side layout is used only when the card is compact and the pose is shown.
            // A compact card without a pose falls to the else branch, where the status card spans
            // the full width.
            if (compact && showPose) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The image height is 30% of availableHeight, capped at 84 dp. For example,
                    // 200 dp available gives 60 dp, and 400 dp gives 84 dp.
                    CalibrationPoseImage(
                        image,
                        minOf(availableHeight * 0.3f, 84.dp),
                        Modifier.width(80.dp)
                    )
                    CalibrationStatusCard(
                        status,
                        statusColor,
                        actionPhase,
                        progress,
                        countdown,
                        Modifier.weight(1f),
                        true
                    )
                }
            } else {
                if (showPose) {
                    // The full layout uses 26% capped at 180 dp, so 500 dp available gives 130 dp.
                    CalibrationPoseImage(image, minOf(availableHeight * 0.26f, 180.dp))
                }
                CalibrationStatusCard(status, statusColor, actionPhase, progress, countdown)
            }
            // A non-null estimate means a result is ready. In that case the eye height, the body
            // height and a hint are shown, and the live row is not.
            if (estimatedHeight != null) {
                CalibrationHeightRow(
                    stringResource(R.string.hmd_apose_eye_height),
                    stringResource(R.string.hmd_height_cm, heightState.aposeEyeMeters!! * 100)
                )
                CalibrationHeightRow(
                    stringResource(R.string.hmd_estimated_body_height),
                    stringResource(R.string.hmd_height_cm, estimatedHeight * 100)
                )
                Text(
                    stringResource(R.string.hmd_height_result_hint),
                    color = colors.muted,
                    fontSize = BlueUiDimensions.caption,
                    lineHeight = 16.sp
                )
            } else if (!heightState.completed && (hadHmdHeight.value || liveHmd.value.alive)) {
                // A number is shown only while the headset is alive and HmdHeightScale returns a
                // non-null estimate for its eye height. Otherwise the waiting text is shown, so
                // hadHmdHeight keeps the row visible without a stale value.
                val liveValue = if (liveHmd.value.alive &&
                    HmdHeightScale.estimatedHeight(liveHmd.value.eyeHeight) != null
                ) {
                    stringResource(R.string.hmd_height_cm, liveHmd.value.eyeHeight * 100)
                } else {
                    stringResource(R.string.hmd_waiting)
                }
                CalibrationHeightRow(stringResource(R.string.hmd_live_eye_height), liveValue)
            }
        }
        if (actionPhase != null) {
            // Only QUEUED and RUNNING enable the button and give it the error-coloured border. Any
            // other phase shows it disabled, with muted text and the plain border.
            val active = actionPhase == ActionCalibrationPhase.QUEUED || actionPhase == ActionCalibrationPhase.RUNNING
            OutlinedButton(
                onClick = onStopAction,
                modifier = Modifier.fillMaxWidth(),
                enabled = active,
                shape = colors.actionShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = colors.error,
                    disabledContentColor = colors.muted
                ),
                border = BorderStroke(1.dp, if (active) colors.error else colors.border)
            ) {
                HmdCalibrationOverlayOutlinedLabel(actionPhase)
            }
        } else if (estimatedHeight != null) {
            // The confirm button appears only when no phase is set and an estimate exists. It
            // closes the overlay through the same onDismiss as the header button.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.End)
            ) {
                HmdCalibrationOverlayConfirmLabel(colors)
            }
        }
    }
}

/**
 * The font size is derived from the localized text itself through actionText, and the label is
 * drawn in the accent colour.
 */
@Composable
private fun HmdCalibrationOverlayConfirmLabel(colors: BluePalette) {
    val text = blueLocalizedText("确认")
    Text(
        text,
        color = colors.accent,
        fontSize = BlueUiDimensions.actionText(text),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * This label matches the confirm label but uses the muted colour.
 */
@Composable
private fun HmdCalibrationOverlayDismissLabel(colors: BluePalette) {
    val text = blueLocalizedText("关闭")
    Text(
        text,
        color = colors.muted,
        fontSize = BlueUiDimensions.actionText(text),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * One text is used for QUEUED, another for RUNNING, and a third for every other phase, which are
 * the phases in which the caller disables the button.
 */
@Composable
private fun HmdCalibrationOverlayOutlinedLabel(phase: ActionCalibrationPhase) {
    val text = blueLocalizedText(
        when (phase) {
            ActionCalibrationPhase.QUEUED -> "取消待录制"
            ActionCalibrationPhase.RUNNING -> "停止录制"
            else -> "退出"
        }
    )
    Text(
        text,
        fontSize = BlueUiDimensions.actionText(text),
        fontWeight = FontWeight.SemiBold
    )
}
