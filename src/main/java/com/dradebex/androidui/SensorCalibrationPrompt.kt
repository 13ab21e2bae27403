/*
 * Runs one calibration request at a time through a small stage machine, publishing the current
 * stage as a StateFlow and keeping the request's callbacks private. offer stores the callbacks and
 * shows INITIAL. chooseCalibration moves to PREPARE, start moves to SAMPLING and starts the
 * sensor, and sensorFinished either ends the request or waits in REWEAR. skip and
 * resumeAfterRewear end it through resume, while cancel, a failed start and finished sampling end
 * it through complete. Stage and pending change together under the object's lock, and callbacks
 * run only after the lock is released.
 */
package com.dradebex.androidui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object SensorCalibrationPrompt {
    private data class Pending(
        val resume: (Boolean) -> Unit,
        val startSensor: () -> Boolean,
        val complete: (CalibrationRequestResult) -> Unit,
        val rewear: Boolean,
    )

    private val mutableStage = MutableStateFlow<SensorCalibrationPromptStage?>(null)
    private var pending: Pending? = null

    val stage: StateFlow<SensorCalibrationPromptStage?> = mutableStage.asStateFlow()

    @Synchronized
    fun hasPending(): Boolean = pending != null

    @Synchronized
    fun offer(
        resume: (Boolean) -> Unit,
        startSensor: () -> Boolean,
        complete: (CalibrationRequestResult) -> Unit,
        rewear: Boolean = true,
    ): Boolean {
        // A second offer is refused while a request is pending, so the first request's callbacks
        // are never overwritten.
        if (pending != null) return false
        pending = Pending(resume, startSensor, complete, rewear)
        mutableStage.value = SensorCalibrationPromptStage.INITIAL
        return true
    }

    @Synchronized
    fun chooseCalibration() {
        if (pending != null &&
            mutableStage.value == SensorCalibrationPromptStage.INITIAL
        ) {
            mutableStage.value = SensorCalibrationPromptStage.PREPARE
        }
    }

    fun skip() {
        val action = take(SensorCalibrationPromptStage.INITIAL) ?: return
        // Skipping from INITIAL resumes with true and never calls complete.
        action.resume(true)
    }

    fun start() {
        val action = synchronized(this) {
            // This return leaves start itself, so a repeated call outside PREPARE cannot start the
            // sensor twice.
            if (mutableStage.value != SensorCalibrationPromptStage.PREPARE) return
            mutableStage.value = SensorCalibrationPromptStage.SAMPLING
            pending
        }
        // A sensor start that throws counts as a failed start.
        if (action == null || runCatching { action.startSensor() }.getOrDefault(false)) return
        fail()
    }

    fun sensorFinished(success: Boolean) {
        val finished = synchronized(this) {
            if (mutableStage.value != SensorCalibrationPromptStage.SAMPLING) return
            // For example, a success with rewear false clears the request and reports SUBMITTED at
            // once, while a success with rewear true reports nothing here.
            if (success && pending?.rewear == true) {
                // Keep the request pending until the user has put the sensors back on.
                mutableStage.value = SensorCalibrationPromptStage.REWEAR
                null
            } else {
                val current = pending
                pending = null
                mutableStage.value = null
                current
            }
        }
        // In the REWEAR case finished is null, so complete is skipped; that request later ends
        // through resumeAfterRewear with resume(false).
        finished?.complete?.invoke(
            if (success) {
                CalibrationRequestResult.SUBMITTED
            } else {
                CalibrationRequestResult.FAILED
            },
        )
    }

    fun resumeAfterRewear() {
        val action = take(SensorCalibrationPromptStage.REWEAR) ?: return
        action.resume(false)
    }

    fun cancel() {
        val cancelled = synchronized(this) {
            val current = pending
            pending = null
            mutableStage.value = null
            current
        }
        // Cancel works from any stage; with nothing pending it only clears the stage and invokes
        // nothing.
        cancelled?.complete?.invoke(CalibrationRequestResult.CANCELLED)
    }

    private fun fail() {
        val failed = synchronized(this) {
            val current = pending
            pending = null
            mutableStage.value = null
            current
        }
        failed?.complete?.invoke(CalibrationRequestResult.FAILED)
    }

    @Synchronized
    private fun take(expected: SensorCalibrationPromptStage): Pending? {
        // A stage mismatch leaves the request untouched, so a late skip or rewear call has no
        // effect.
        if (mutableStage.value != expected) return null
        val action = pending
        pending = null
        mutableStage.value = null
        return action
    }
}
