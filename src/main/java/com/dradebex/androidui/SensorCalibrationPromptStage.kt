/*
 * Stages of a calibration prompt; REWEAR is reached only after successful sampling.
 */
package com.dradebex.androidui

enum class SensorCalibrationPromptStage {
    INITIAL,
    PREPARE,
    SAMPLING,
    REWEAR,
}
