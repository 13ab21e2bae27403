package com.dradebex.androidui

/**
 * Lifecycle stages that ActionCalibrationSession moves a calibration run through.
 */
enum class ActionCalibrationPhase { QUEUED, RUNNING, STOPPING, COMMITTING, FINISHED }
