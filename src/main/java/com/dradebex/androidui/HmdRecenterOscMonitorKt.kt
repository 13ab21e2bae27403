@file:JvmName("HmdRecenterOscMonitorKt")

package com.dradebex.androidui

fun HmdRecenterVisualState.withDetection(
    event: HmdRecenterEvent,
    diagnostic: HmdRecenterDiagnostic?,
    sequence: Long,
    generation: Long?,
    wallTimeMillis: Long,
    position: Boolean,
    heading: Boolean
): HmdRecenterVisualState {
    // CANDIDATE creates a record only with a diagnostic, otherwise the record becomes null. Other
    // events relabel the existing record.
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
        // Rejected and interrupted detections return to PREPARING.
        HmdRecenterEvent.REJECTED,
        HmdRecenterEvent.INTERRUPTED -> HmdRecenterPhase.PREPARING
    }
    return copy(phase = nextPhase, record = nextRecord)
}
