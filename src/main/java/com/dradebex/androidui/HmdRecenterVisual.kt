/*
 * Renders the recenter status line and an expandable details panel that shows the latest recenter
 * record and a live history chart. HmdRecenterStatus maps a phase to a colored dot and a label.
 * HmdRecenterDetails keeps two local toggles. While the chart toggle is open and enabled is true,
 * it polls MainActivity.copyHmdHistory every 500 ms, but only while the lifecycle is at least
 * STARTED. readHmdChart turns each copy into downsampled distance and yaw points from the last
 * five seconds. HmdChartLine plots those points and adds a marker at the record's candidate
 * sequence when the generations match.
 */
package com.dradebex.androidui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dradebex.androidui.ui.blue.BlueUi
import com.dradebex.androidui.ui.blue.BlueUiDimensions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

@Composable
fun HmdRecenterStatus(phase: HmdRecenterPhase) {
    val resourceId = when (phase) {
        HmdRecenterPhase.OFF -> R.string.hmd_recenter_vis_off
        HmdRecenterPhase.WAITING -> R.string.hmd_recenter_vis_waiting
        HmdRecenterPhase.PREPARING -> R.string.hmd_recenter_vis_preparing
        HmdRecenterPhase.MONITORING -> R.string.hmd_recenter_vis_monitoring
        HmdRecenterPhase.CANDIDATE -> R.string.hmd_recenter_vis_candidate
        HmdRecenterPhase.RECORDED -> R.string.hmd_recenter_vis_recorded
        HmdRecenterPhase.PAUSED -> R.string.hmd_recenter_vis_paused
        HmdRecenterPhase.ERROR -> R.string.hmd_recenter_vis_error
    }
    // Only MONITORING gets the accent color; CANDIDATE, RECORDED and ERROR get the warning color;
    // OFF, WAITING, PREPARING and PAUSED fall through to muted.
    val tone = when (phase) {
        HmdRecenterPhase.MONITORING -> BlueUi.colors.accent
        HmdRecenterPhase.CANDIDATE, HmdRecenterPhase.RECORDED, HmdRecenterPhase.ERROR -> BlueUi.colors.warning
        else -> BlueUi.colors.muted
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).background(tone, CircleShape))
        Text(
            stringResource(resourceId),
            color = tone,
            fontSize = BlueUiDimensions.secondaryText,
        )
    }
}

/**
 * Fills the caller's buffer and returns null when nothing was copied or the buffer is not alive.
 * The chart can therefore be missing even though no exception was thrown.
 */
private fun readHmdChart(buffer: HmdHistoryBuffer): HmdChart? {
    val count = MainActivity.copyHmdHistory(buffer)
    if (count <= 0 || !buffer.alive) return null
    val last = count - 1
    // The window ends at the newest sample rather than at the current clock, so a stalled source
    // still shows its last five seconds.
    val start = buffer.timestampNs(last) - 5_000_000_000L
    // Step is the ceiling of count / CHART_POINTS. For example, count 500 gives (500 + 119) / 120
    // = 4, so indices 0, 4, …, 496 are sampled.
    val step = ((count + CHART_POINTS - 1) / CHART_POINTS).coerceAtLeast(1)
    // Returns null for samples that are older than the window or from another generation, that
    // have a non-finite position, or whose quaternion norm is non-finite or below 1e-6.
    fun point(index: Int): HmdChartPoint? {
        val timestamp = buffer.timestampNs(index)
        if (timestamp < start || buffer.sampleGeneration(index) != buffer.generation) return null
        val x = buffer.position(index, 0)
        val z = buffer.position(index, 2)
        val qw = buffer.rotationWxyz(index, 0)
        val qx = buffer.rotationWxyz(index, 1)
        val qy = buffer.rotationWxyz(index, 2)
        val qz = buffer.rotationWxyz(index, 3)
        val norm = sqrt(qw * qw + qx * qx + qy * qy + qz * qz)
        if (!x.isFinite() || !z.isFinite() || !norm.isFinite() || norm < 1.0e-6) return null
        // Normalizing first keeps the forward vector unit-length even if the stored quaternion has
        // drifted in scale.
        val qxn = qx / norm
        val qyn = qy / norm
        val qzn = qz / norm
        val qwn = qw / norm
        // Forward axis rotated by the quaternion, projected onto the XZ plane.
        val forwardX = 2.0 * (qzn * qxn + qwn * qyn)
        val forwardZ = 1.0 - 2.0 * (qxn * qxn + qyn * qyn)
        // When forward points nearly straight up or down, its XZ projection is short and atan2
        // would give an unstable heading, so the sample is dropped.
        if (hypot(forwardX, forwardZ) < 0.1) return null
        return HmdChartPoint(
            time = timestamp,
            seq = buffer.sequence(index),
            distance = hypot(x.toDouble(), z.toDouble()),
            yaw = Math.toDegrees(atan2(forwardX, forwardZ)),
        )
    }
    val points = ArrayList<HmdChartPoint>()
    // Samples are filtered after striding, so fewer than count / step points may survive when
    // older entries fall outside the window.
    for (index in 0 until count step step) point(index)?.let(points::add)
    // Adds the newest sample when the stride skips it. With count 500 and step 4, index 499 is
    // appended after 496.
    if (last % step != 0) point(last)?.let(points::add)
    // The generation is stamped on the chart so the marker check below compares against the same
    // generation the points were filtered by.
    return HmdChart(buffer.generation, points)
}

@Composable
fun HmdRecenterDetails(state: HmdRecenterVisualState, enabled: Boolean) {
    // Both toggles are plain remembered state, so they reset whenever this composable leaves
    // composition.
    var recordOpen by remember { mutableStateOf(false) }
    var chartOpen by remember { mutableStateOf(false) }
    TextButton({ recordOpen = !recordOpen }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 0.dp)) {
        Text(
            stringResource(R.string.hmd_recenter_vis_record) + if (recordOpen) "  ▴" else "  ▾",
            Modifier.fillMaxWidth(),
            color = BlueUi.colors.accent,
            fontSize = BlueUiDimensions.secondaryText,
        )
    }
    if (recordOpen) {
        val record = state.record
        if (record == null) {
            Text(
                stringResource(R.string.hmd_recenter_vis_no_record),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.secondaryText,
            )
        } else {
            val result = when (record.result) {
                HmdRecenterEvent.CANDIDATE -> R.string.hmd_recenter_vis_candidate
                HmdRecenterEvent.EVIDENCE_PERSISTED -> R.string.hmd_recenter_vis_recorded
                HmdRecenterEvent.REJECTED -> R.string.hmd_recenter_vis_rejected
                HmdRecenterEvent.INTERRUPTED -> R.string.hmd_recenter_vis_interrupted
            }
            // Heading is shown whenever position is false, even if heading is also false.
            val kind = when {
                record.position && record.heading -> R.string.hmd_recenter_vis_both
                record.position -> R.string.hmd_recenter_vis_position
                else -> R.string.hmd_recenter_vis_heading
            }
            // Keyed on the record time, so formatting reruns only when a different record arrives.
            val time = remember(record.wallTimeMillis) {
                DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(record.wallTimeMillis))
            }
            HmdDetailLine(stringResource(R.string.hmd_recenter_vis_result), stringResource(result))
            HmdDetailLine(stringResource(R.string.hmd_recenter_vis_time), time)
            HmdDetailLine(stringResource(R.string.hmd_recenter_vis_kind), stringResource(kind))
            HmdDetailLine(
                stringResource(R.string.hmd_recenter_vis_distance),
                stringResource(R.string.hmd_recenter_vis_meters, record.diagnostic.distanceMeters),
            )
            HmdDetailLine(
                stringResource(R.string.hmd_recenter_vis_angle),
                stringResource(R.string.hmd_recenter_vis_degrees, record.diagnostic.yawDegrees),
            )
            HmdDetailLine(
                stringResource(R.string.hmd_recenter_vis_interval),
                stringResource(R.string.hmd_recenter_vis_millis, record.diagnostic.intervalMillis),
            )
            // This row always shows the unavailable text.
            HmdDetailLine(
                stringResource(R.string.hmd_recenter_auto_recovery),
                stringResource(R.string.hmd_recenter_vis_unavailable),
            )
        }
    }

    TextButton({ chartOpen = !chartOpen }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 0.dp)) {
        Text(
            stringResource(R.string.hmd_recenter_vis_history) + if (chartOpen) "  ▴" else "  ▾",
            Modifier.fillMaxWidth(),
            color = BlueUi.colors.accent,
            fontSize = BlueUiDimensions.secondaryText,
        )
    }
    if (chartOpen) {
        // The chart state lives inside the open branch, so collapsing the section discards it and
        // cancels the polling effect.
        var chart by remember { mutableStateOf<HmdChart?>(null) }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // A change in enabled or lifecycle restarts the effect. Disabling clears the chart and
        // ends the effect without allocating a buffer.
        LaunchedEffect(enabled, lifecycle) {
            if (!enabled) {
                chart = null
                return@LaunchedEffect
            }
            // The history copy is allocated only while the expanded chart is shown.
            val history = HmdHistoryBuffer()
            // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and
            // restarts it on return. The same buffer is reused across those restarts.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // The copy and point math run on Dispatchers.Default; the result is assigned
                    // back on the effect's own context.
                    chart = withContext(Dispatchers.Default) {
                        // Read failures fall back to the empty state.
                        try {
                            readHmdChart(history)
                        } catch (e: RuntimeException) {
                            null
                        }
                    }
                    // Fixes the refresh rate at 500 ms. It does not count the time spent reading.
                    delay(500L)
                }
            }
        }
        Text(
            stringResource(R.string.hmd_recenter_vis_chart_note),
            color = BlueUi.colors.muted,
            fontSize = BlueUiDimensions.secondaryText,
        )
        val currentChart = chart
        // At least two points are needed because HmdChartLine draws segments between neighbors and
        // reads both first and last.
        if (currentChart == null || currentChart.points.size < 2) {
            Text(
                stringResource(R.string.hmd_recenter_vis_no_data),
                color = BlueUi.colors.muted,
                fontSize = BlueUiDimensions.secondaryText,
            )
        } else {
            // A record from another generation yields no marker, so its sequence number is never
            // matched against unrelated points.
            val marker = state.record?.takeIf { it.generation == currentChart.generation }?.candidateSequence
            HmdChartLine(stringResource(R.string.hmd_recenter_vis_chart_position), currentChart.points, marker, false)
            HmdChartLine(stringResource(R.string.hmd_recenter_vis_chart_yaw), currentChart.points, marker, true)
        }
    }
}

@Composable
private fun HmdDetailLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = BlueUi.colors.muted,
            fontSize = BlueUiDimensions.secondaryText,
        )
        Text(
            value,
            color = BlueUi.colors.text,
            fontSize = BlueUiDimensions.secondaryText,
        )
    }
}

/**
 * Draws a header with the newest value, then a 54 dp plot. The caller must pass a non-empty list
 * because first and last are read unconditionally.
 */
@Composable
private fun HmdChartLine(label: String, points: List<HmdChartPoint>, marker: Long?, yaw: Boolean) {
    val accent = BlueUi.colors.accent
    val warning = BlueUi.colors.warning
    val latest = if (yaw) {
        stringResource(R.string.hmd_recenter_vis_degrees, points.last().yaw)
    } else {
        stringResource(R.string.hmd_recenter_vis_meters, points.last().distance)
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, Modifier.weight(1f), color = BlueUi.colors.text, fontSize = BlueUiDimensions.secondaryText)
        Text(latest, color = BlueUi.colors.text, fontSize = BlueUiDimensions.secondaryText)
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(BlueUi.colors.slot),
    ) {
        val first = points.first().time
        // Clamped to 1 so that identical first and last timestamps do not divide by zero.
        val duration = (points.last().time - first).coerceAtLeast(1L)
        val values = points.map { if (yaw) it.yaw else it.distance }
        // Yaw uses a fixed -180..180 scale. Distance scales from 0 to the largest value, with a
        // floor of 0.1. For example, a maximum of 0.04 gives a high of 0.1, so 0.04 sits at 40% of
        // the height.
        val low = if (yaw) -180.0 else 0.0
        val high = if (yaw) 180.0 else (values.maxOrNull() ?: 1.0).coerceAtLeast(0.1)
        // X is linear in time across the width. Y is flipped because canvas y grows downward, and
        // it is clamped to the canvas.
        fun point(index: Int) = Offset(
            x = ((points[index].time - first).toDouble() / duration * size.width).toFloat(),
            y = (size.height - ((values[index] - low) / (high - low) * size.height).toFloat())
                .coerceIn(0f, size.height),
        )
        for (index in 1 until points.size) {
            // Neighbors more than 200,000,000 timestamp units apart (200 ms if the units are
            // nanoseconds) leave a gap instead of a connecting line.
            if (points[index].time - points[index - 1].time > 200_000_000L) continue
            // A jump of more than 180 degrees is treated as wrap-around. For example, 179 to -179
            // is skipped rather than drawn across the whole height.
            if (yaw && abs(values[index] - values[index - 1]) > 180.0) continue
            drawLine(accent, point(index - 1), point(index), strokeWidth = 2.dp.toPx())
        }
        // Picks the first point whose sequence is at or after the marker, so the line lands on the
        // nearest sampled point when the exact sample was skipped.
        val markerIndex = marker?.let { target -> points.indexOfFirst { it.seq >= target } } ?: -1
        // The range check stops a marker that lies outside the shown sequence span from being
        // pinned to an edge point.
        if (markerIndex >= 0 && marker != null && marker >= points.first().seq && marker <= points.last().seq) {
            val x = point(markerIndex).x
            drawLine(warning, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
        }
    }
}

/**
 * Upper target for sampled points per chart. It sets the stride in readHmdChart, and the appended
 * last sample can add one more point.
 */
private const val CHART_POINTS = 120
