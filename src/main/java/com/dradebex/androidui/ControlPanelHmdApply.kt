/*
 * Applies HMD settings through MainActivity whenever invoked, whatever the Boolean value is.
 */
package com.dradebex.androidui

import android.content.Context

internal class ControlPanelHmdApply(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        MainActivity.applyHmdSettings(context)
    }
}
