package com.dradebex.androidui

/**
 * Which part of a stage a progress report describes.
 */
enum class ActionCalibrationProgressKind { PREPARING, COUNTDOWN, RECORDING }
