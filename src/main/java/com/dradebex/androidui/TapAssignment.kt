/*
 * Maps tap actions to UI facts: which single-action lists count as one of eight state actions, and
 * which string resource labels each action.
 */
package com.dradebex.androidui

/**
 * Yields the action only when the list holds exactly one of the eight listed actions, so
 * [OSC_TOGGLE] gives OSC_TOGGLE while an empty list, [RESET_ORIGIN] or [OSC_TOGGLE, RESET_ORIGIN]
 * gives null.
 */
fun tapStateSoundAction(actions: List<TapAction>): TapAction? = actions.singleOrNull()
    ?.takeIf {
        it in setOf(
            TapAction.RECORDING_TOGGLE, TapAction.OSC_TOGGLE, TapAction.OFFLINE_TOGGLE,
            TapAction.FIX_POSITION, TapAction.FIX_HEIGHT, TapAction.FIX_POSITION_HEIGHT,
            TapAction.FREEZE_POSE, TapAction.MIRROR_TOGGLE,
        )
    }

/**
 * The when has no else branch, so a new TapAction constant must get a label here before the code
 * compiles.
 */
fun TapAction.labelResource(): Int = when (this) {
    TapAction.NONE -> R.string.tap_action_none
    TapAction.RESET_ORIGIN -> R.string.tap_action_reset_origin
    // Both heading actions show the same label.
    TapAction.HEADING_RESET, TapAction.HEADING_SYNC -> R.string.blue_heading_reset
    TapAction.RECORDING_TOGGLE -> R.string.tap_action_recording_toggle
    TapAction.MIRROR_TOGGLE -> R.string.tap_action_mirror_toggle
    TapAction.OSC_TOGGLE -> R.string.tap_action_osc_toggle
    TapAction.OFFLINE_TOGGLE -> R.string.tap_action_offline_toggle
    TapAction.CALIBRATE_POSE -> R.string.tap_action_calibrate
    TapAction.CALIBRATE_ADVANCED -> R.string.tap_action_calibrate_advanced
    TapAction.FIX_POSITION -> R.string.tap_action_position
    TapAction.FIX_HEIGHT -> R.string.tap_action_height
    TapAction.FIX_POSITION_HEIGHT -> R.string.tap_action_position_height
    TapAction.FREEZE_POSE -> R.string.tap_action_freeze
}
