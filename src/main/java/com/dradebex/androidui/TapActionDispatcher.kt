/*
 * Reads and flips the stored PC output switches and pushes the whole output configuration to
 * MainActivity. outputToggleEnabled reports the stored state of a toggle action. toggleOutput
 * works out the new switches, sends them together with every other stored output setting, and
 * saves the switches only when that apply call succeeds. configureOsc likewise rebuilds the core
 * output configuration from storage, overriding only the OSC switch. Each call opens its own
 * UiSettingsStore, so the stored settings are the only state shared between calls.
 */
package com.dradebex.androidui

import android.content.Context

object TapActionDispatcher {
    /**
     * Actions without a stored switch report false; the combined action is on only when both fix
     * switches are on.
     */
    fun outputToggleEnabled(context: Context, action: TapAction): Boolean {
        val store = UiSettingsStore(context)
        return when (action) {
            TapAction.FIX_POSITION -> store.getBoolean("output.pc.fix_position", false)
            TapAction.FIX_HEIGHT -> store.getBoolean("output.pc.fix_height", false)
            TapAction.FIX_POSITION_HEIGHT ->
                store.getBoolean("output.pc.fix_position", false) &&
                    store.getBoolean("output.pc.fix_height", false)
            TapAction.FREEZE_POSE -> store.getBoolean("output.pc.freeze_pose", false)
            // Mirror defaults to true here and in toggleOutput, so an unset key reads as on in
            // both places.
            TapAction.MIRROR_TOGGLE -> store.getBoolean("output.pc.mirror", true)
            else -> false
        }
    }

    fun toggleOutput(context: Context, action: TapAction): Boolean {
        val store = UiSettingsStore(context)
        var fixPosition = store.getBoolean("output.pc.fix_position", false)
        var fixHeight = store.getBoolean("output.pc.fix_height", false)
        var freezePose = store.getBoolean("output.pc.freeze_pose", false)
        var mirror = store.getBoolean("output.pc.mirror", true)

        // Actions other than the five switches return false before anything is applied or saved.
        when (action) {
            TapAction.MIRROR_TOGGLE -> mirror = !mirror
            TapAction.FIX_POSITION -> fixPosition = !fixPosition
            TapAction.FIX_HEIGHT -> fixHeight = !fixHeight
            TapAction.FIX_POSITION_HEIGHT -> {
                // The combined toggle turns both switches on unless both already are; position on
                // with height off becomes both on.
                val next = !(fixPosition && fixHeight)
                fixPosition = next
                fixHeight = next
            }
            TapAction.FREEZE_POSE -> freezePose = !freezePose
            else -> return false
        }
        val vmc = store.getBoolean("output.vmc.enabled", true)
        val offsetX = store.getFloat("output.pc.offset_x", 0f)
        val offsetY = store.getFloat("output.pc.offset_y", 0f)
        val offsetZ = store.getFloat("output.pc.offset_z", 0f)
        val scale = store.getFloat("output.vmc.scale", UiSettingsStore.DEFAULT_VMC_SCALE)
        val autoReset = store.getInt("output.pc.auto_reset_minutes", UiSettingsStore.DEFAULT_OUTPUT_AUTO_RESET_MINUTES)
        val port = store.getInt("output.vmc.port", UiSettingsStore.DEFAULT_VMC_PORT)
        val host = store.getString("output.vmc.host", "127.0.0.1")
        // Unchanged settings are re-sent along with the flipped switch, because the options are
        // applied as one full set.
        val applied = MainActivity.applyOutputOptions(
            options = booleanArrayOf(mirror, fixPosition, fixHeight, freezePose, vmc),
            values = floatArrayOf(
                offsetX,
                offsetY,
                offsetZ,
                scale,
            ),
            autoResetMinutes = autoReset,
            vmcPort = port,
            vmcHost = host,
        )
        // Saving only after a successful apply keeps storage matching what was applied; on failure
        // the old switches stay stored and false is returned.
        if (applied) {
            store.putBoolean("output.pc.fix_position", fixPosition)
            store.putBoolean("output.pc.fix_height", fixHeight)
            store.putBoolean("output.pc.freeze_pose", freezePose)
            store.putBoolean("output.pc.mirror", mirror)
        }
        return applied
    }

    /**
     * Re-applies the core output configuration from the stored settings, with the
     * VRChat OSC output switched to [enabled].
     */
    fun configureOsc(context: Context, enabled: Boolean) {
        val store = UiSettingsStore(context)
        MainActivity.applyCoreOutputConfiguration(
            websocketEnabled = store.getBoolean("output.websocket.enabled", true),
            websocketPort = store.getInt("output.websocket.port", UiSettingsStore.DEFAULT_WS_PORT),
            oscEnabled = enabled,
            oscHost = store.getString("output.vrchat_osc.host", "127.0.0.1"),
            oscPort = store.getInt("output.vrchat_osc.port", UiSettingsStore.DEFAULT_OSC_PORT),
            oscKneePosition = store.getBoolean("output.vrchat_osc.knee_position", true),
            oscTrackerMask = store.oscTrackerMask(),
        )
    }
}
