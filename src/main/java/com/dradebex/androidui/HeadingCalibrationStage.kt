/*
 * Lists the four stages a heading calibration presentation can report.
 */
package com.dradebex.androidui

enum class HeadingCalibrationStage { CHECKING, COUNTDOWN, STILLNESS, APPLYING }
