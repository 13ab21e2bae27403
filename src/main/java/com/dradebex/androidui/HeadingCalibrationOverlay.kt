/*
 * Shows a modal heading-calibration card whose content comes from a HeadingCalibrationPresentation
 * supplied by the caller: stage, start time, status and finished flag. The only state the overlay
 * keeps itself is a countdown timer. During the COUNTDOWN stage, before calibration finishes, a
 * coroutine samples the monotonic clock every 50 ms into elapsed, and that value drives both the
 * remaining-seconds digit and the progress bar. Once finished is true, the status message replaces
 * the instruction, and both the close button and back navigation call onDismiss; before that, the
 * overlay cannot be dismissed.
 */
package com.dradebex.androidui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import kotlinx.coroutines.delay

@Composable
fun HeadingCalibrationOverlay(
    state: HeadingCalibrationPresentation,
    onDismiss: () -> Unit
) {
    val colors = BlueUi.colors
    // Keyed on id and startedAt, so a new calibration run or a restarted countdown starts again
    // from zero instead of keeping the previous run's elapsed time.
    var elapsed by remember(state.id, state.startedAt) { mutableStateOf(0L) }
    // Stage and finished are keys, so when the caller advances the stage or finishes, the running
    // loop is cancelled and relaunched with the new values; outside COUNTDOWN the loop exits at
    // once and elapsed keeps its last value.
    LaunchedEffect(state.id, state.stage, state.startedAt, state.finished) {
        while (!state.finished && state.stage == HeadingCalibrationStage.COUNTDOWN) {
            // The subtraction only makes sense if startedAt is also on the elapsedRealtime clock.
            // The clamp keeps elapsed within 0 to 3000 ms, so a start time slightly in the future
            // or a late sample cannot push the progress outside 0 to 1.
            elapsed = (SystemClock.elapsedRealtime() - state.startedAt).coerceIn(0L, 3000L)
            // Sampling every 50 ms gives about twenty updates per second, which keeps the bar
            // smooth without redrawing every frame.
            delay(50)
        }
    }
    // Back is always consumed; it only closes the overlay once calibration has finished.
    BackHandler { if (state.finished) onDismiss() }
    // BoxWithConstraints exposes maxHeight, which the card below uses to cap its own height
    // relative to the screen.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = .50f))
            // Swallow taps so they don't reach the content behind the overlay.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card is at most 440 dp wide and 92% of the available height; longer content scrolls
        // inside the Column instead of overflowing the screen.
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * .92f),
            shape = colors.shape,
            color = colors.card,
            contentColor = colors.text,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, colors.border)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.heading_overlay_title),
                        modifier = Modifier.weight(1f),
                        fontSize = BlueUiDimensions.pageTitle,
                        fontWeight = FontWeight.Bold
                    )
                    // The close button appears only after calibration finishes, which matches the
                    // rule the back handler follows.
                    if (state.finished) {
                        TextButton(onClick = onDismiss) {
                            Text("×", color = colors.muted, fontSize = 20.sp)
                        }
                    }
                }
                Surface(
                    shape = colors.controlShape,
                    color = colors.slot,
                    border = BorderStroke(1.dp, colors.slotBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // While running, the fixed instruction is shown; after finishing, the
                            // status message carried by the presentation takes its place.
                            val mainText = if (state.finished) blueLocalizedText(state.status)
                                else stringResource(R.string.heading_overlay_instruction)
                            Text(mainText, modifier = Modifier.weight(1f), fontSize = 13.sp, lineHeight = 19.sp)
                            if (!state.finished && state.stage == HeadingCalibrationStage.COUNTDOWN) {
                                // The digit is the remaining time rounded up to whole seconds:
                                // elapsed 0 gives 3, elapsed 1999 gives 2, and elapsed 2000 gives
                                // 1. At 3000 the division gives 0, but the lower bound still shows
                                // 1, so the countdown never displays 0.
                                Text(
                                    text = ((3000L - elapsed + 999L) / 1000L).coerceAtLeast(1L).toString(),
                                    color = colors.accent,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                        if (!state.finished) {
                            // This when has no else branch, so each stage needs its own caption
                            // here; adding a stage means adding a string mapping.
                            Text(
                                stringResource(
                                    when (state.stage) {
                                        HeadingCalibrationStage.CHECKING -> R.string.heading_overlay_checking
                                        HeadingCalibrationStage.COUNTDOWN -> R.string.heading_overlay_prepare
                                        HeadingCalibrationStage.STILLNESS -> R.string.heading_overlay_stillness
                                        HeadingCalibrationStage.APPLYING -> R.string.heading_overlay_applying
                                    }
                                ),
                                color = colors.muted,
                                fontSize = BlueUiDimensions.caption
                            )
                            if (state.stage == HeadingCalibrationStage.COUNTDOWN) {
                                // Progress grows linearly with elapsed over the three seconds; for
                                // example, 1500 ms fills the bar halfway, at 0.5.
                                LinearProgressIndicator(
                                    progress = elapsed / 3000f,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(6.dp)
                                        .clip(colors.actionShape),
                                    color = colors.accent,
                                    trackColor = colors.border
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
