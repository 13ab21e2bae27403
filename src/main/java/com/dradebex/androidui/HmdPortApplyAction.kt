/*
 * Checks the typed port and, only when it parses to a number in 1..65535, saves it under
 * capture.hmd.port and then applies HMD settings; otherwise it sets the invalid flag.
 */
package com.dradebex.androidui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HmdPortApplyAction(
    private val settings: UiSettingsStore,
    private val context: Context,
    private val portState: MutableState<String>,
    private val invalidPortState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val parsedPort = portState.value.toIntOrNull()
        // Empty text gives null, and "0" or "70000" fall outside the range.
        if (parsedPort != null && parsedPort in 1..65535) {
            settings.putInt("capture.hmd.port", parsedPort)
            MainActivity.applyHmdSettings(context)
        } else {
            invalidPortState.value = true
        }
    }
}
