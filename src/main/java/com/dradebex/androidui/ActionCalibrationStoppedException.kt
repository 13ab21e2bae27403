/*
 * Thrown by the session's stop checks to unwind a run that was asked to stop.
 */
package com.dradebex.androidui

class ActionCalibrationStoppedException : RuntimeException()
