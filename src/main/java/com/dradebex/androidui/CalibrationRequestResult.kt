/*
 * Lists the outcomes a calibration request can report: submitted, failed, cancelled or busy.
 */
package com.dradebex.androidui

enum class CalibrationRequestResult {
    SUBMITTED,
    FAILED,
    CANCELLED,
    BUSY
}
