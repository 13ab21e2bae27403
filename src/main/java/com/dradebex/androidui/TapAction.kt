/*
 * Enumerates actions TapActionDispatcher can be asked to run; only five of them toggle output
 * switches there.
 */
package com.dradebex.androidui

enum class TapAction {
    NONE,
    RESET_ORIGIN,
    CALIBRATE_POSE,
    CALIBRATE_ADVANCED,
    FIX_POSITION,
    FIX_HEIGHT,
    FIX_POSITION_HEIGHT,
    FREEZE_POSE,
    HEADING_RESET,
    HEADING_SYNC,
    RECORDING_TOGGLE,
    MIRROR_TOGGLE,
    OSC_TOGGLE,
    OFFLINE_TOGGLE,
}
