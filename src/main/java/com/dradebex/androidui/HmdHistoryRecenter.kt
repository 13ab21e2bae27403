/*
 * Watches a stream of head poses for sudden jumps in position or heading toward the origin or
 * forward direction. It keeps a rolling baseline of up to five smoothly continuing poses. A pose
 * that lands near origin or zero yaw, and breaks sharply from the baseline's linear trend, becomes
 * a candidate. The candidate is confirmed only if the following samples continue smoothly from it,
 * and is rejected otherwise. Invalid, out-of-order or widely spaced samples reset the state
 * through interrupt. The diagnostic is set only on calls that return CANDIDATE, EVIDENCE_PERSISTED
 * or REJECTED.
 */
package com.dradebex.androidui

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot

class HmdHistoryRecenter {
    private val baseline = ArrayDeque<HmdRecenterPose>()
    private var last: HmdRecenterPose? = null
    private var candidate: HmdRecenterPose? = null
    private var candidateCount = 0
    /**
     * Chosen when a candidate starts; reset leaves it, positionTriggered and headingTriggered
     * unchanged.
     */
    private var requiredSamples = 4
    var diagnostic: HmdRecenterDiagnostic? = null
        private set
    var positionTriggered = false
        private set
    var headingTriggered = false
        private set
    val ready: Boolean get() = baseline.size == 5

    fun reset() { baseline.clear(); last = null; candidate = null; candidateCount = 0; diagnostic = null }
    /**
     * Reports INTERRUPTED only if a candidate was pending; otherwise the reset is silent.
     */
    fun interrupt(): HmdRecenterEvent? { val had = candidate != null; reset(); return if (had) HmdRecenterEvent.INTERRUPTED else null }

    fun observe(p: HmdRecenterPose): HmdRecenterEvent? {
        // Cleared on every call, so a diagnostic describes only the event returned by this call.
        diagnostic = null
        if (p.sequence <= 0L || p.receivedNs <= 0L ||
            !p.x.isFinite() || !p.z.isFinite() || !p.yawDegrees.isFinite()) return interrupt()
        // The first pose after a reset seeds last and the baseline, then returns null.
        val previous = last ?: p.also { last = it; baseline.addLast(it) }.let { return null }
        // A repeated sequence is ignored without touching any state.
        if (p.sequence == previous.sequence) return null
        if (p.sequence < previous.sequence || p.receivedNs <= previous.receivedNs) return interrupt()
        val gapNs = p.receivedNs - previous.receivedNs
        // A gap over 80 ms clears everything, then restarts the baseline with this pose.
        if (gapNs > 80_000_000L) { val event = interrupt(); last = p; baseline.addLast(p); return event }
        last = p

        // A pending jump must keep continuing smoothly for enough samples to count as persisted.
        candidate?.let { current ->
            return if (p.receivedNs - current.receivedNs <= 150_000_000L && continues(previous, p)) {
                // The candidate itself counts as 1, so with 4 required, three further continuing
                // samples within 150 ms of it confirm the jump.
                candidateCount += 1
                if (candidateCount >= requiredSamples) {
                    // Restarting the baseline means five new poses must accumulate before the next
                    // candidate.
                    baseline.clear(); baseline.addLast(p); candidate = null; candidateCount = 0
                    record(HmdRecenterEvent.EVIDENCE_PERSISTED, previous, p)
                } else null
            } else {
                baseline.clear(); baseline.addLast(p); candidate = null; candidateCount = 0
                record(HmdRecenterEvent.REJECTED, previous, p)
            }
        }

        // Example: previous at (1.0, 0) and p at (0.05, 0) gives hypot 0.05 ≤ 0.12 and a jump of
        // 0.95 ≥ 0.4.
        val positionCandidate = hypot(p.x, p.z) <= 0.12 && distance(previous, p) >= 0.4
        // Yaw must be within ±12° of zero after wrapping and differ from the previous yaw by at
        // least 35°.
        val headingCandidate = abs(wrap(p.yawDegrees)) <= 12.0 && yawDistance(previous, p) >= 35.0
        // The step must also fail continues, meaning it cannot be explained as fast motion within
        // 40 ms.
        if (baseline.size == 5 && (positionCandidate || headingCandidate) && !continues(previous, p)) {
            val predictable = predictable(p, gapNs > 40_000_000L, positionCandidate, headingCandidate)
            if (predictable) {
                positionTriggered = positionCandidate; headingTriggered = headingCandidate
                candidate = p; candidateCount = 1
                // A gap over 40 ms also halves the baseline tolerance inside predictable.
                requiredSamples = if (gapNs <= 40_000_000L) 4 else 5
                return record(HmdRecenterEvent.CANDIDATE, previous, p)
            }
        }
        // Non-candidate poses slide the window, dropping the oldest beyond five.
        baseline.addLast(p); if (baseline.size > 5) baseline.removeFirst(); return null
    }

    // The baseline must follow a linear trend, and the new pose must break away from that trend.
    private fun predictable(
        next: HmdRecenterPose,
        jitterBounded: Boolean,
        positionCandidate: Boolean,
        headingCandidate: Boolean,
    ): Boolean {
        // The caller has already ensured five baseline poses here.
        val samples = baseline.toList(); val first = samples.first(); val newest = samples.last()
        val seconds = (newest.receivedNs - first.receivedNs) * 1e-9
        // The baseline's overall speed must stay within 3 position units per second and 360° per
        // second; a zero time span fails.
        if (seconds <= 0.0 || distance(first, newest) > 3.0 * seconds ||
            yawDistance(first, newest) > 360.0 * seconds) return false
        // Wrapping takes the short way across ±180°; e.g. 170° to −170° gives −340, wrapped to 20.
        val yawStep = wrap(newest.yawDegrees - first.yawDegrees)
        val tolerance = if (jitterBounded) 0.5 else 1.0
        for (index in 1 until samples.size) {
            if (!continues(samples[index - 1], samples[index])) return false
            val expected = predictedPose(first, seconds, newest, this, yawStep, samples[index].receivedNs)
            // Tolerance 1.0 allows 0.045 and 6°; tolerance 0.5 allows 0.0225 and 3°.
            if (distance(samples[index], expected) > 0.045 * tolerance ||
                yawDistance(samples[index], expected) > 6.0 * tolerance) return false
        }
        // The trend is extrapolated to the new pose's time, and only the flagged kind of jump is
        // checked against it.
        val expected = predictedPose(first, seconds, newest, this, yawStep, next.receivedNs)
        return (positionCandidate && distance(expected, next) >= 0.4) ||
            (headingCandidate && yawDistance(expected, next) >= 35.0)
    }

    // Consecutive samples at most 40 ms apart with physically plausible motion.
    private fun continues(a: HmdRecenterPose, b: HmdRecenterPose): Boolean {
        val interval = b.receivedNs - a.receivedNs; val seconds = interval * 1e-9
        // Example: a 20 ms step allows a distance up to 0.09 and up to 12.2° of yaw.
        if (interval !in 1L..40_000_000L) return false
        return distance(a, b) <= 3.0 * seconds + 0.03 && yawDistance(a, b) <= 360.0 * seconds + 5.0
    }

    private fun record(event: HmdRecenterEvent, a: HmdRecenterPose, b: HmdRecenterPose): HmdRecenterEvent {
        // The gap is truncated to whole milliseconds.
        diagnostic = HmdRecenterDiagnostic(distance(a, b), yawDistance(a, b), (b.receivedNs - a.receivedNs) / 1_000_000L, b.sequence - a.sequence)
        return event
    }

    /**
     * Maps any angle into the range −180..180.
     */
    private fun wrap(angle: Double): Double = Math.IEEEremainder(angle, 360.0)
    private fun distance(a: HmdRecenterPose, b: HmdRecenterPose): Double = hypot(a.x - b.x, a.z - b.z)
    private fun yawDistance(a: HmdRecenterPose, b: HmdRecenterPose): Double = abs(wrap(a.yawDegrees - b.yawDegrees))

    companion object {
        // Linear interpolation/extrapolation between the first and last baseline poses.
        private fun predictedPose(
            first: HmdRecenterPose,
            seconds: Double,
            newest: HmdRecenterPose,
            recenter: HmdHistoryRecenter,
            yawStep: Double,
            receivedNs: Long,
        ): HmdRecenterPose {
            // fraction is 0 at the first pose, 1 at the newest, and above 1 when extrapolating.
            val fraction = (receivedNs - first.receivedNs) * 1e-9 / seconds
            return HmdRecenterPose(
                sequence = 1,
                receivedNs = receivedNs,
                x = first.x + (newest.x - first.x) * fraction,
                z = first.z + (newest.z - first.z) * fraction,
                yawDegrees = recenter.wrap(first.yawDegrees + yawStep * fraction),
            )
        }
    }
}
