/*
 * Tracks one calibration run across threads. start moves QUEUED to RUNNING, beginCommit moves
 * RUNNING to COMMITTING, requestStop moves QUEUED or RUNNING to STOPPING, and finish sets FINISHED
 * from any phase. Phase and progress sit behind the object lock, while stop checks read a one-shot
 * latch without locking, so a worker can poll checkStopped or sleep in waitOrStop and still be
 * woken early.
 */
package com.dradebex.androidui

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ActionCalibrationSession {
    private val stopSignal = CountDownLatch(1)
    private var phase = ActionCalibrationPhase.QUEUED
    private var stageProgress: ActionCalibrationProgress? = null

    @Volatile
    var hadChanges: Boolean = false

    @Volatile
    var recoveryIncomplete: Boolean = false

    @Synchronized
    fun phase(): ActionCalibrationPhase = phase

    @Synchronized
    fun progress(): ActionCalibrationProgress? = stageProgress

    @Synchronized
    fun reportProgress(progress: ActionCalibrationProgress?) {
        // Reports that arrive after a stop or commit are dropped, so the cleared progress stays
        // null.
        if (phase == ActionCalibrationPhase.RUNNING) {
            stageProgress = progress
        }
    }

    @Synchronized
    fun start(): Boolean {
        if (phase != ActionCalibrationPhase.QUEUED) return false
        phase = ActionCalibrationPhase.RUNNING
        return true
    }

    @Synchronized
    fun requestStop(): Boolean {
        if (phase != ActionCalibrationPhase.QUEUED && phase != ActionCalibrationPhase.RUNNING) {
            return false
        }
        phase = ActionCalibrationPhase.STOPPING
        stageProgress = null
        stopSignal.countDown()
        return true
    }

    @Synchronized
    fun beginCommit(): Boolean {
        if (phase != ActionCalibrationPhase.RUNNING) return false
        phase = ActionCalibrationPhase.COMMITTING
        stageProgress = null
        return true
    }

    @Synchronized
    fun finish() {
        phase = ActionCalibrationPhase.FINISHED
        stageProgress = null
    }

    fun stopRequested(): Boolean = stopSignal.count == 0L

    fun checkStopped() {
        if (stopRequested()) throw ActionCalibrationStoppedException()
    }

    @Throws(InterruptedException::class)
    fun waitOrStop(milliseconds: Long) {
        // await returns true as soon as the latch is released, so a stop ends the wait at once,
        // while a timeout returns normally.
        if (stopSignal.await(milliseconds, TimeUnit.MILLISECONDS)) {
            throw ActionCalibrationStoppedException()
        }
    }
}
