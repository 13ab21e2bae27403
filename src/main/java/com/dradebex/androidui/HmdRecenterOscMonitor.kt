/*
 * Reduces receiver snapshot flags to one state and returns it only when it differs from the
 * previous call's state. It remembers whether a pose was ever received, so that a later loss reads
 * as POSE_LOST rather than WAITING_FOR_POSE.
 */
package com.dradebex.androidui

class HmdRecenterOscMonitor {
    private var previous: HmdRecenterOscEvent? = null
    private var receivedPose = false

    fun update(
        experimentEnabled: Boolean,
        snapshotAvailable: Boolean,
        receiverEnabled: Boolean,
        listening: Boolean,
        error: Int,
        alive: Boolean
    ): HmdRecenterOscEvent? {
        // Disabling clears all memory and returns null, so the first update after re-enabling
        // always reports.
        if (!experimentEnabled) {
            previous = null
            receivedPose = false
            return null
        }
        // Any receiver fault forgets the received pose, but alive turning false alone does not, so
        // the update yields POSE_LOST.
        if (!snapshotAvailable || !receiverEnabled || !listening || error != 0) receivedPose = false
        // Order sets precedence: error 5 while not listening yields RECEIVER_ERROR.
        val current = when {
            !snapshotAvailable -> HmdRecenterOscEvent.SNAPSHOT_UNAVAILABLE
            !receiverEnabled -> HmdRecenterOscEvent.RECEIVER_DISABLED
            error != 0 -> HmdRecenterOscEvent.RECEIVER_ERROR
            !listening -> HmdRecenterOscEvent.RECEIVER_STARTING
            alive -> HmdRecenterOscEvent.POSE_RECEIVED
            receivedPose -> HmdRecenterOscEvent.POSE_LOST
            else -> HmdRecenterOscEvent.WAITING_FOR_POSE
        }
        if (current == HmdRecenterOscEvent.POSE_RECEIVED) receivedPose = true
        val prior = previous
        if (current == prior) return null
        previous = current
        // With RECEIVED, LOST, RECEIVED, the third call returns POSE_RECOVERED but stores
        // POSE_RECEIVED, so a fourth RECEIVED returns null.
        return if (current == HmdRecenterOscEvent.POSE_RECEIVED &&
            prior == HmdRecenterOscEvent.POSE_LOST
        ) HmdRecenterOscEvent.POSE_RECOVERED else current
    }
}

/**
 * CANDIDATE starts a new record from the diagnostic, which becomes null when there is no
 * diagnostic. Other events stamp their result onto the existing record.
 */
fun HmdRecenterVisualState.withDetection(
    event: HmdRecenterEvent,
    diagnostic: HmdRecenterDiagnostic?,
    sequence: Long,
    generation: Long?,
    wallTimeMillis: Long,
    position: Boolean,
    heading: Boolean
): HmdRecenterVisualState {
    val nextRecord = if (event == HmdRecenterEvent.CANDIDATE) {
        diagnostic?.let {
            HmdRecenterRecord(wallTimeMillis, sequence, generation, event, it, position, heading)
        }
    } else {
        record?.copy(result = event)
    }
    val nextPhase = when (event) {
        HmdRecenterEvent.CANDIDATE -> HmdRecenterPhase.CANDIDATE
        HmdRecenterEvent.EVIDENCE_PERSISTED -> HmdRecenterPhase.RECORDED
        HmdRecenterEvent.REJECTED,
        HmdRecenterEvent.INTERRUPTED -> HmdRecenterPhase.PREPARING
    }
    return copy(phase = nextPhase, record = nextRecord)
}
