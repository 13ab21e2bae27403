/*
 * Feeds samples from an HmdHistoryBuffer into an HmdHistoryRecenter, converting each rotation
 * quaternion to a yaw in degrees. Before any sample is fed, the whole batch is checked for
 * liveness, generation and strictly increasing sequence and timestamp. Any failure interrupts the
 * detector and emits INTERRUPTED if one results. The last consumed sequence is remembered, so
 * overlapping batches feed only new samples. The first batch after a reset primes the detector
 * with at most its last five samples and emits no events.
 */
package com.dradebex.androidui

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

class HmdHistoryRecenterBatch {
    private val detector = HmdHistoryRecenter()
    private var generation: Long? = null
    private var sequence = 0L
    var eventSequence = 0L
        private set
    /**
     * Stays false whenever consume returns early, including for an empty buffer.
     */
    var lastBatchValid = false
        private set

    val diagnostic: HmdRecenterDiagnostic? get() = detector.diagnostic
    val ready: Boolean get() = detector.ready
    val positionTriggered: Boolean get() = detector.positionTriggered
    val headingTriggered: Boolean get() = detector.headingTriggered
    val eventGeneration: Long? get() = generation

    /**
     * No event is emitted, and eventSequence and lastBatchValid keep their values.
     */
    fun reset() {
        detector.reset(); generation = null; sequence = 0L
    }

    fun interrupt(): HmdRecenterEvent? {
        val event = detector.interrupt(); generation = null; sequence = 0L; return event
    }

    fun consume(buffer: HmdHistoryBuffer, emit: (HmdRecenterEvent) -> Unit) {
        lastBatchValid = false
        if (!buffer.alive || buffer.count !in 0..HmdHistoryBuffer.CAPACITY) {
            interrupt()?.let(emit)
            return
        }
        val currentGeneration = generation
        // generation starts as null, so the first consume always adopts the buffer's generation.
        if (currentGeneration != buffer.generation) {
            interrupt()?.let(emit)
            generation = buffer.generation
        }
        if (buffer.count == 0) return

        var previousSequence = 0L
        var previousTimestamp = 0L
        for (index in 0 until buffer.count) {
            val currentSequence = buffer.sequence(index)
            val timestamp = buffer.timestampNs(index)
            if (buffer.sampleGeneration(index) != buffer.generation ||
                currentSequence <= previousSequence || timestamp <= previousTimestamp) {
                interrupt()?.let(emit)
                return
            }
            previousSequence = currentSequence
            previousTimestamp = timestamp
        }
        // Example: last consumed 100 and a batch starting at 102 skips 101, so the detector is
        // interrupted and this batch is treated as initial.
        if (sequence != 0L && buffer.sequence(0) > sequence + 1L) {
            interrupt()?.let(emit)
            generation = buffer.generation
        }

        val initial = sequence == 0L
        // With 450 samples on an initial batch, feeding starts at index 445.
        val firstIndex = if (initial) (buffer.count - 5).coerceAtLeast(0) else 0
        for (index in firstIndex until buffer.count) {
            val currentSequence = buffer.sequence(index)
            // Skips samples already consumed from an overlapping earlier batch.
            if (currentSequence <= sequence) continue
            val w = buffer.rotationWxyz(index, 0).toDouble()
            val x = buffer.rotationWxyz(index, 1).toDouble()
            val y = buffer.rotationWxyz(index, 2).toDouble()
            val z = buffer.rotationWxyz(index, 3).toDouble()
            val norm = sqrt(w * w + x * x + y * y + z * z)
            val positionX = buffer.position(index, 0).toDouble()
            val positionZ = buffer.position(index, 2).toDouble()
            // Samples fed earlier in this batch stay consumed; the abort interrupts the detector
            // from this point.
            if (!norm.isFinite() || norm < 1e-6 || !positionX.isFinite() || !positionZ.isFinite()) {
                interrupt()?.let(emit)
                return
            }
            val qx = x / norm
            val qy = y / norm
            val qz = z / norm
            val qw = w / norm
            // Rotated +Z axis projected on the horizontal plane gives the yaw.
            val fx = 2.0 * (qx * qz + qw * qy)
            val fz = 1.0 - 2.0 * (qx * qx + qy * qy)
            // A horizontal projection below 0.1 means the forward axis is near vertical, where yaw
            // is unstable.
            if (hypot(fx, fz) < 0.1) {
                interrupt()?.let(emit)
                return
            }
            // An identity quaternion gives fx 0 and fz 1, hence yaw 0°.
            val pose = HmdRecenterPose(currentSequence, buffer.timestampNs(index), positionX, positionZ, Math.toDegrees(atan2(fx, fz)))
            val event = detector.observe(pose)
            sequence = currentSequence
            // Initial batches still advance the detector and sequence but suppress emitted events.
            if (!initial && event != null) {
                eventSequence = currentSequence
                emit(event)
            }
        }
        lastBatchValid = true
    }
}
