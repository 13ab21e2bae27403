/*
 * Turns receiver snapshots and history batches into key-log entries, notices and a StateFlow of
 * HmdRecenterVisualState, with every entry point but settingChanged synchronized on the object.
 * observe feeds each snapshot to the monitor and logs any state change it returns. It also decides
 * whether the detector is enabled and which port it is attached to. observeHistory hands batches
 * to the detector only once observe has set both. Every detection event passes through
 * logDetectionEvent, which updates the visual state before logging. suspendHistory and
 * resumeHistory pause and re-prepare monitoring, and reset clears all state.
 */
package com.dradebex.androidui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Logs HMD OSC receiver state changes and recenter detections, and exposes the
 * resulting visual state.
 */
object HmdRecenterOscLog {
    private val monitor = HmdRecenterOscMonitor()
    private val detector = HmdHistoryRecenterBatch()
    private val mutableVisual = MutableStateFlow(HmdRecenterVisualState())
    val visual: StateFlow<HmdRecenterVisualState> = mutableVisual.asStateFlow()
    /**
     * Mirrors the enabled flag from the last observe call. observeHistory and resumeHistory do
     * nothing while it is false.
     */
    private var detectorEnabled = false
    /**
     * Port from the last healthy snapshot. Null means the detector is detached, so observeHistory
     * returns early and observe skips interrupting.
     */
    private var observedPort: Int? = null

    fun settingChanged(context: Context, enabled: Boolean) {
        val messageId = if (enabled) R.string.hmd_recenter_setting_enabled else R.string.hmd_recenter_setting_disabled
        AppKeyLog.resource(KeyLogLevel.INFO, AppLanguage.string(context, messageId), messageId)
        // Re-runs observe with the current snapshot, so the phase and the receiver log follow the
        // new setting at once.
        observe(context, enabled, MainActivity.hmdSnapshot())
    }

    @Synchronized
    fun reset() {
        // Passing experimentEnabled false clears the monitor's memory, so the next enabled
        // snapshot logs its state again.
        monitor.update(false, false, false, false, 0, false)
        detector.reset()
        detectorEnabled = false
        observedPort = null
        mutableVisual.value = HmdRecenterVisualState()
    }

    @Synchronized
    fun observe(context: Context, enabled: Boolean, hmd: HmdState) {
        monitor.update(
            experimentEnabled = enabled,
            snapshotAvailable = hmd.available,
            receiverEnabled = hmd.enabled,
            listening = hmd.listening,
            error = hmd.error,
            alive = hmd.alive
        )?.let { event -> logReceiverEvent(context, event) }
        if (!enabled) {
            // The detector is reset only if it was enabled, so repeated disabled snapshots do no
            // extra work. The phase becomes OFF, but the copy keeps the last record.
            if (detectorEnabled) {
                detector.reset()
                detectorEnabled = false
                observedPort = null
            }
            mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.OFF)
            return
        }
        detectorEnabled = true
        // Any unhealthy flag detaches the detector. The interrupt happens only if a port was
        // attached, and any nonzero error wins over the other faults: listening true with error 3
        // gives ERROR, not WAITING.
        if (!hmd.available || !hmd.enabled || !hmd.listening || hmd.error != 0 || !hmd.alive) {
            if (observedPort != null) {
                detector.interrupt()?.let { logDetectionEvent(context, it) }
                observedPort = null
            }
            mutableVisual.value = mutableVisual.value.copy(
                phase = if (hmd.error != 0) HmdRecenterPhase.ERROR else HmdRecenterPhase.WAITING
            )
            return
        }
        // A changed port interrupts the detector and logs any event it returns before the new port
        // is stored.
        observedPort?.let { previous ->
            if (previous != hmd.port) detector.interrupt()?.let { logDetectionEvent(context, it) }
        }
        observedPort = hmd.port
        // Only OFF, WAITING and ERROR move to PREPARING. Repeated healthy snapshots therefore
        // leave MONITORING, CANDIDATE or RECORDED as they are.
        if (mutableVisual.value.phase in setOf(HmdRecenterPhase.OFF, HmdRecenterPhase.WAITING, HmdRecenterPhase.ERROR)) {
            mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.PREPARING)
        }
    }

    @Synchronized
    fun observeHistory(context: Context, history: HmdHistoryBuffer, copied: Int) {
        val store = UiSettingsStore(context)
        // The stored experiment setting, detectorEnabled and an attached port must all allow the
        // batch. Otherwise the call changes nothing.
        if (!store.getBoolean("capture.hmd.recenter_experiment", false) || !detectorEnabled ||
            observedPort == null
        ) return
        // A negative copy count or dead history interrupts the detector and drops the phase to
        // WAITING. The port stays attached.
        if (copied < 0 || !history.alive) {
            detector.interrupt()?.let { logDetectionEvent(context, it) }
            mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.WAITING)
            return
        }
        // Events raised during consume are logged through the callback and may set the phase
        // before the checks below.
        detector.consume(history) { event -> logDetectionEvent(context, event) }
        // An invalid batch forces PREPARING, even over a phase set during consume. A valid batch
        // promotes to MONITORING only from PREPARING or WAITING, and only once the detector is
        // ready.
        if (!detector.lastBatchValid) {
            mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.PREPARING)
        } else if (mutableVisual.value.phase in setOf(HmdRecenterPhase.PREPARING, HmdRecenterPhase.WAITING) &&
            detector.ready
        ) {
            mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.MONITORING)
        }
    }

    @Synchronized
    fun suspendHistory(context: Context) {
        // The detector is interrupted even when disabled, but PAUSED is shown only while enabled.
        detector.interrupt()?.let { logDetectionEvent(context, it) }
        if (detectorEnabled) mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.PAUSED)
    }

    @Synchronized
    fun resumeHistory() {
        // Resuming goes to PREPARING, not MONITORING. A later observeHistory promotes the phase
        // once the detector reports ready.
        if (detectorEnabled && observedPort != null &&
            mutableVisual.value.phase == HmdRecenterPhase.PAUSED
        ) {
            mutableVisual.value = mutableVisual.value.copy(phase = HmdRecenterPhase.PREPARING)
        }
    }

    private fun logReceiverEvent(context: Context, event: HmdRecenterOscEvent) {
        val messageId = when (event) {
            HmdRecenterOscEvent.SNAPSHOT_UNAVAILABLE -> R.string.hmd_recenter_osc_unavailable
            HmdRecenterOscEvent.RECEIVER_DISABLED -> R.string.hmd_recenter_osc_disabled
            HmdRecenterOscEvent.RECEIVER_STARTING -> R.string.hmd_recenter_osc_starting
            HmdRecenterOscEvent.WAITING_FOR_POSE -> R.string.hmd_recenter_osc_waiting
            HmdRecenterOscEvent.POSE_RECEIVED -> R.string.hmd_recenter_osc_received
            HmdRecenterOscEvent.POSE_LOST -> R.string.hmd_recenter_osc_lost
            HmdRecenterOscEvent.POSE_RECOVERED -> R.string.hmd_recenter_osc_recovered
            HmdRecenterOscEvent.RECEIVER_ERROR -> R.string.hmd_recenter_osc_error
        }
        // Only pose loss and receiver errors are logged as warnings.
        val level = if (event == HmdRecenterOscEvent.POSE_LOST ||
            event == HmdRecenterOscEvent.RECEIVER_ERROR
        ) KeyLogLevel.WARNING else KeyLogLevel.INFO
        AppKeyLog.resource(level, AppLanguage.string(context, messageId), messageId)
    }

    private fun logDetectionEvent(context: Context, event: HmdRecenterEvent) {
        // The visual state is updated first, reading the detector's diagnostic, counters and
        // trigger flags as they stand when the event fires.
        mutableVisual.value = mutableVisual.value.withDetection(
            event, detector.diagnostic, detector.eventSequence, detector.eventGeneration,
            System.currentTimeMillis(), detector.positionTriggered, detector.headingTriggered
        )
        val messageId = when (event) {
            HmdRecenterEvent.CANDIDATE -> R.string.hmd_recenter_candidate
            HmdRecenterEvent.EVIDENCE_PERSISTED -> R.string.hmd_recenter_evidence_persisted
            HmdRecenterEvent.REJECTED -> R.string.hmd_recenter_rejected
            HmdRecenterEvent.INTERRUPTED -> R.string.hmd_recenter_interrupted
        }
        val level = if (event == HmdRecenterEvent.CANDIDATE) KeyLogLevel.WARNING else KeyLogLevel.INFO
        val settings = UiSettingsStore(context)
        // When the notice setting is on (the default), a persisted result becomes a notice instead
        // of a key-log line. Every other event is logged, and CANDIDATE is logged as a warning.
        if (event == HmdRecenterEvent.EVIDENCE_PERSISTED &&
            settings.getBoolean("capture.hmd.recenter_show_notice", true)
        ) AppNotices.postResource(context, messageId) else {
            AppKeyLog.resource(level, AppLanguage.string(context, messageId), messageId)
        }
        // Detailed lines are off by default. A null diagnostic produces the interrupted detail
        // instead of the formatted one.
        if (!settings.getBoolean("capture.hmd.recenter_detailed_log", false)) return
        val diagnostic = detector.diagnostic
        if (diagnostic == null) {
            val detailId = R.string.hmd_recenter_detail_interrupted
            AppKeyLog.resource(KeyLogLevel.INFO, AppLanguage.string(context, detailId), detailId)
        } else {
            val detailId = R.string.hmd_recenter_detail
            val arguments = arrayOf(
                diagnostic.distanceMeters, diagnostic.yawDegrees,
                diagnostic.intervalMillis, diagnostic.packetCount
            )
            AppKeyLog.resource(KeyLogLevel.INFO, AppLanguage.string(context, detailId, *arguments), detailId, *arguments)
        }
    }
}
